package vn.com.torbero.smartbike.comparator;

import java.util.Comparator;

import vn.com.torbero.smartbike.model.RoadMap;

public class DeviceComparator implements Comparator<Object> {
    @Override
    public int compare(Object o1, Object o2) {
        RoadMap map1 = (RoadMap) o1;
        if (map1.getName() != null) {
            RoadMap map2 = (RoadMap) o2;
            if (map2.getName() != null) {
                return map1.getName().compareToIgnoreCase(map2.getName());
            }
            return -1;
        }
        return ((RoadMap) o2).getName() == null ? 0 : 1;
    }
}
