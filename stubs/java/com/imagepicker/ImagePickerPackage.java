// Stand-in for react-native-image-picker's ImagePickerPackage: it compiles only against the real React Native, so it is a plain
// ReactPackage with no modules.
package com.imagepicker;

import com.facebook.react.ReactPackage;

public class ImagePickerPackage implements ReactPackage {
}
