/*
 * Builds the province, area and county lookup tables for cascading city pickers once, at class
 * load, from AreaData.cityParentIds, where each entry is the parent area ID of one county. The
 * static block numbers consecutive counties under the same parent to form their IDs and
 * placeholder names. It then groups the distinct parent IDs under provinces by their two-digit
 * prefix. The lookup methods convert between county IDs and {province, area, county} index
 * triples, and list county names for an area.
 */
package com.telrelor.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 省、地区、区县的名称与ID，建立在AreaData.cityParentIds之上。
 * 区县ID为上级地区ID加两位序号（如110101），地区ID的前两位为省份代码。
 * AreaData只有上级ID，没有名称，因此地区与区县名称按序号生成。
 *
 */
public class AreaUtils {

    /**
     * Parallel to provinceNames: index p in one array is the same province in the other, and in
     * areaIds and areaNames.
     */
    private static final String[] provinceCodes = { "11", "12", "13", "14", "15", "21", "22", "23", "31", "32", "33",
            "34", "35", "36", "37", "41", "42", "43", "44", "45", "46", "50", "51", "52", "53", "54", "61", "62", "63",
            "64", "65" };
    public static String[] provinceNames = { "北京市", "天津市", "河北省", "山西省", "内蒙古自治区", "辽宁省", "吉林省", "黑龙江省", "上海市",
            "江苏省", "浙江省", "安徽省", "福建省", "江西省", "山东省", "河南省", "湖北省", "湖南省", "广东省", "广西壮族自治区", "海南省", "重庆市",
            "四川省", "贵州省", "云南省", "西藏自治区", "陕西省", "甘肃省", "青海省", "宁夏回族自治区", "新疆维吾尔自治区" };
    public static String[][] areaNames = new String[provinceCodes.length][];
    public static String[][] areaIds = new String[provinceCodes.length][];
    // 与AreaData.cityParentIds一一对应
    private static String[] cityIds = new String[AreaData.cityParentIds.length];
    private static String[] cityNames = new String[AreaData.cityParentIds.length];

    static {
        String[] parents = AreaData.cityParentIds;
        int seq = 0;
        for (int i = 0; i < parents.length; i++) {
            // The sequence restarts at 1 whenever the parent differs from the previous entry, so
            // each parent's counties must be contiguous. For example, parents "1101", "1101",
            // "1102" give 110101, 110102 and 110201.
            seq = (i > 0 && parents[i].equals(parents[i - 1])) ? seq + 1 : 1;
            // Pads to two digits; a sequence of 100 or more would produce three.
            cityIds[i] = parents[i] + (seq < 10 ? "0" : "") + seq;
            cityNames[i] = "第" + seq + "区县";
        }
        for (int p = 0; p < provinceCodes.length; p++) {
            List<String> ids = new ArrayList<String>();
            for (int i = 0; i < parents.length; i++) {
                // A parent is added only when it differs from the last one added, which collapses
                // one entry per county into one entry per area; this also relies on contiguous
                // grouping.
                if (parents[i].startsWith(provinceCodes[p]) && (ids.isEmpty() || !ids.get(ids.size() - 1).equals(parents[i]))) {
                    ids.add(parents[i]);
                }
            }
            areaIds[p] = ids.toArray(new String[ids.size()]);
            areaNames[p] = new String[ids.size()];
            for (int a = 0; a < ids.size(); a++) {
                areaNames[p][a] = provinceNames[p] + "第" + (a + 1) + "地区";
            }
        }
    }

    // 某地区下的区县名称，""取第一个省的第一个地区
    public static String[] getCityList(String areaId) {
        // An empty area ID, including the text "null", falls back to the first area of the first
        // province.
        if (Utils.isEmpty(areaId)) {
            areaId = areaIds[0][0];
        }
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < cityIds.length; i++) {
            // An unknown area ID yields an empty array.
            if (AreaData.cityParentIds[i].equals(areaId)) {
                names.add(cityNames[i]);
            }
        }
        return names.toArray(new String[names.size()]);
    }

    // 区县ID对应的 {省序号, 地区序号, 区县序号}，未知ID返回{0,0,0}
    public static int[] getCityIndex(String cityId) {
        for (int i = 0; i < cityIds.length; i++) {
            if (cityIds[i].equals(cityId)) {
                String parent = AreaData.cityParentIds[i];
                for (int p = 0; p < areaIds.length; p++) {
                    for (int a = 0; a < areaIds[p].length; a++) {
                        if (areaIds[p][a].equals(parent)) {
                            // The county index is the text after the first four characters, minus
                            // one. With a four-character area ID this is the sequence position:
                            // "110103" gives 2.
                            return new int[] { p, a, Integer.parseInt(cityId.substring(4)) - 1 };
                        }
                    }
                }
            }
        }
        // Unknown IDs, null among them, give the same triple as the first county, so callers
        // cannot tell the two apart.
        return new int[] { 0, 0, 0 };
    }

    /**
     * Inverse of getCityIndex: (0, 0, 2) gives areaIds[0][0] + "03". p and a must be in range, but
     * c is not checked against the counties that actually exist.
     */
    public static String getCityId(int p, int a, int c) {
        String areaId = areaIds[p][a];
        int seq = c + 1;
        return areaId + (seq < 10 ? "0" : "") + seq;
    }
}
