// Stand-in for react-native-fs's RNFSPackage: it compiles only against the real React Native, so it is a plain
// ReactPackage with no modules.
package com.rnfs;

import com.facebook.react.ReactPackage;

public class RNFSPackage implements ReactPackage {
}
