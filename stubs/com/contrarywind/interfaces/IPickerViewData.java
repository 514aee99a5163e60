// Stand-in for Android-PickerView's IPickerViewData: an option item that supplies its own text in the picker.
package com.contrarywind.interfaces;

public interface IPickerViewData {
    String getPickerViewText();
}
