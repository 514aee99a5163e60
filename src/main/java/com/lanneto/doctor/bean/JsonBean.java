package com.lanneto.doctor.bean;

import com.contrarywind.interfaces.IPickerViewData;

import java.util.List;

/**
 * A province of assets/province.json with its cities and their areas.
 */
public class JsonBean implements IPickerViewData {
    public String name;
    public List<CityBean> cityList;

    @Override
    public String getPickerViewText() {
        return name;
    }

    public static class CityBean {
        public String name;
        public List<String> area;
    }
}
