package com.telrelor.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-memory state of the stand-in backend and its 20 methods (see BackendServer).
 * Every table is a list of rows; a row is a map from upper-case column name to String, the same
 * names the app reads, so answers are projections of stored rows. Action methods answer one row {res},
 * list methods answer rows holding every listed key ("" when empty), windowed by StartNum <= i < EndNum.
 */
class Backend {

    // Row keys of getCollect per CollectType.
    static final String[] K1 = {"ORDER_ID", "ORDER_STATUS", "STATUS_NAME", "STATUS_DATE", "COMPANY_NAME",
            "COMPANY_LINE", "COMPANY_GOODS", "IF_COLLECT", "MEMBER_ID", "COLLECT_DATE"};
    static final String[] K2 = {"GOODS_NAME", "MEMBER_ID", "COLLECT_DATE"};
    static final String[] K3 = {"START_STATION", "START_STATION_DESC", "END_STATION", "END_STATION_DESC",
            "MEMBER_ID", "COLLECT_DATE"};
    static final String[] K4 = {"SHIPPER_NAME", "SHIPPER_PHONE", "SHIPPER_AREA", "SHIPPER_AREA_DESC",
            "SHIPPER_ADDRESS", "MEMBER_ID", "COLLECT_DATE"};
    static final String[] K5 = {"ORDER_CODE", "START_STATION", "START_STATION_DESC", "END_STATION",
            "END_STATION_DESC", "SHIPPER_NAME", "SHIPPER_PHONE", "SHIPPER_AREA", "SHIPPER_AREA_DESC",
            "SHIPPER_ADDRESS", "REMARK", "OPT_USER", "OPT_DATE", "ORDER_STATUS", "GOOD_DESC", "GOOD_NUM"};
    static final String[] K7 = {"COMPANY_ID", "NAME", "LINK_MAN", "PHONE", "ADDRESS", "GPS_X", "GPS_Y",
            "COMPANY_DIS", "IF_COLLECT", "MEMBER_ID", "COLLECT_DATE"};
    static final String[] KCOMPANY = {"COMPANY_ID", "NAME", "LINK_MAN", "PHONE", "ADDRESS", "GPS_X", "GPS_Y",
            "COMPANY_DIS", "IF_SMS", "BRANCH_NUM", "IF_COLLECT"};
    static final String[] KBRANCH = {"COMPANY_ID", "NAME", "LINK_MAN", "PHONE", "ADDRESS", "GPS_X", "GPS_Y",
            "COMPANY_DIS", "IF_COLLECT"};
    static final String[] KGOODS = {"GOOD_NAME", "NUM", "TIJI", "REAL_WEIGHT", "ORDER_ID", "COMPANY_NAME",
            "COMPANY_LINE", "ORDER_STATUS", "STATUS_NAME", "STATUS_DATE", "IF_COLLECT"};
    static final String[] KNODE = {"OPER_TIME", "STATUS_NAME", "SHORT_NAME", "AREA_DESC", "LINKINFO"};

    /**
     * Request key / column pairs of the editable collections (types 2, 3, 4). The first NID pairs
     * identify an entry; updateCollect names the old identity "Old" + request key.
     */
    static final Map<String, String[]> FIELDS = Map.of(
            "2", new String[]{"GoodName", "GOODS_NAME"},
            "3", new String[]{"StartStation", "START_STATION", "EndStation", "END_STATION",
                    "StartStationDesc", "START_STATION_DESC", "EndStationDesc", "END_STATION_DESC"},
            "4", new String[]{"ShipperName", "SHIPPER_NAME", "ShipperPhone", "SHIPPER_PHONE",
                    "ShipperArea", "SHIPPER_AREA", "ShipperAddress", "SHIPPER_ADDRESS",
                    "ShipperAreaDesc", "SHIPPER_AREA_DESC"});
    static final Map<String, Integer> NID = Map.of("2", 1, "3", 2, "4", 4);

    /** Request key / column pairs of a shipping order's line and shipper. */
    static final String[] ORDER_FIELDS = {"StartStation", "START_STATION", "StartStationDesc",
            "START_STATION_DESC", "EndStation", "END_STATION", "EndStationDesc", "END_STATION_DESC",
            "ShipperName", "SHIPPER_NAME", "ShipperPhone", "SHIPPER_PHONE", "ShipperArea", "SHIPPER_AREA",
            "ShipperAreaDesc", "SHIPPER_AREA_DESC", "ShipperAddress", "SHIPPER_ADDRESS"};

    /** Waybill snapshot sent with a type-1 star: request key / column pairs. */
    static final String[] STAR_FIELDS = {"OrderStatus", "ORDER_STATUS", "CompanyName", "COMPANY_NAME",
            "CompanyLine", "COMPANY_LINE", "CompanyGoods", "COMPANY_GOODS", "StatusDate", "STATUS_DATE",
            "StatusName", "STATUS_NAME"};

    final Map<String, Map<String, String>> members = new LinkedHashMap<>();
    /** Companies and their branches (PARENT_ID set) share one id space. */
    final Map<String, Map<String, String>> companies = new LinkedHashMap<>();
    final List<Map<String, String>> companyLines;
    final Map<String, Map<String, String>> waybills = new LinkedHashMap<>();
    final List<Map<String, String>> waybillGoods, waybillNodes, problems, contraband;
    final Map<String, String> consts = new HashMap<>();
    /** Member collections by CollectType 1, 2, 3, 4, 7, newest first. */
    final Map<String, List<Map<String, String>>> collects = new HashMap<>();
    /** Shipping orders (types 5 and 6), newest first, and their parsed goods items. */
    final List<Map<String, String>> orders = new ArrayList<>();
    final Map<String, List<Map<String, String>>> orderItems = new HashMap<>();
    final List<Map<String, String>> opinions = new ArrayList<>();
    private int seq;

    Backend(InputStream seed) throws IOException {
        Map<String, List<Map<String, String>>> t = readSeed(seed);
        for (Map<String, String> m : t.get("member")) members.put(m.get("MEMBER_ID"), m);
        for (Map<String, String> c : t.get("company")) companies.put(c.get("COMPANY_ID"), c);
        for (Map<String, String> w : t.get("waybill")) waybills.put(w.get("ORDER_ID"), w);
        for (Map<String, String> c : t.get("const")) consts.put(c.get("CONST_CODE"), c.get("CONST_VALUE"));
        companyLines = t.get("company_line");
        waybillGoods = t.get("waybill_goods");
        waybillNodes = t.get("waybill_node");
        problems = t.get("problem");
        contraband = t.get("contraband");
        // Waybills picked up for a member are linked to its history as new (the Home badge).
        for (Map<String, String> w : waybills.values()) {
            if (!members.containsKey(w.get("MEMBER_ID"))) continue;
            List<Map<String, String>> nodes = nodes(w.get("ORDER_ID"));
            Map<String, String> link = map("MEMBER_ID", w.get("MEMBER_ID"), "ORDER_ID", w.get("ORDER_ID"),
                    "IF_COLLECT", "0", "IS_NEW", "1", "PICKUP", "1",
                    "COLLECT_DATE", nodes.isEmpty() ? now() : nodes.get(nodes.size() - 1).get("OPER_TIME"));
            coll("1").add(link);
        }
    }

    /**
     * Seed format: "@table COL|COL|..." starts a table, each following line is one row of
     * '|'-separated values; '#' lines and blank lines are comments.
     */
    static Map<String, List<Map<String, String>>> readSeed(InputStream in) throws IOException {
        Map<String, List<Map<String, String>>> tables = new HashMap<>();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String[] cols = null;
        List<Map<String, String>> cur = null;
        for (String line; (line = r.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.startsWith("@")) {
                String[] h = line.substring(1).trim().split("\\s+", 2);
                cols = h[1].split("\\|");
                cur = tables.computeIfAbsent(h[0], k -> new ArrayList<>());
                continue;
            }
            String[] v = line.split("\\|", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < cols.length; i++) row.put(cols[i], i < v.length ? v[i].trim() : "");
            cur.add(row);
        }
        return tables;
    }

    /** Answers one call; null for an unknown method (the server then sends a SOAP Fault). */
    synchronized List<Map<String, String>> call(String method, Map<String, String> q) {
        switch (method) {
            case "login": return login(q);
            case "regMember": return regMember(q);
            case "logout": return logout(q);
            case "updateMember": return updateMember(q);
            case "getCollect": return getCollect(q);
            case "setCollect": return setCollect(q);
            case "updateCollect": return updateCollect(q);
            case "delCollect": return delCollect(q);
            case "saveOrder": return saveOrder(q);
            case "updateOrderStauts": return updateOrderStauts(q);
            case "orderGoods": return orderGoods(q);
            case "orderHis": return orderHis(q);
            case "getHisNum": return List.of(map("NUM", String.valueOf(links(v(q, "MemberId"))
                    .stream().filter(l -> "1".equals(l.get("IS_NEW"))).count())));
            case "updateOrderCollect":
                links(v(q, "MemberId")).forEach(l -> l.put("IS_NEW", "0"));
                return res("success");
            case "getCompanyByLine": return getCompanyByLine(q);
            case "getCompanyBranch": return getCompanyBranch(q);
            case "getContraband": return project(contraband, "MORE_TITLE", "MORE_DESC");
            case "getProblem": return project(problems, "MORE_TITLE", "MORE_DESC");
            case "getConstValue": {
                String code = v(q, "ConstCode");
                return consts.containsKey(code) ? List.of(map("CONST_CODE", code, "CONST_VALUE", consts.get(code)))
                        : List.of();
            }
            case "insertOpinion": return insertOpinion(q);
            default: return null;
        }
    }

    synchronized void setConst(String code, String value) {
        consts.put(code, value);
    }

    // ---------------------------------------------------------------- members

    List<Map<String, String>> login(Map<String, String> q) {
        Map<String, String> m = members.get(v(q, "MemberId"));
        if (m == null || !m.get("PASSWORD").equalsIgnoreCase(v(q, "Password"))) return List.of();
        m.put("DEVICE_ID", v(q, "DeviceID"));
        m.put("APP_IMEI", v(q, "AppImei"));
        return List.of(map("NAME", name(m), "MEMBER_TYPE", m.get("MEMBER_TYPE"),
                "PHONE", m.get("PHONE"), "LINK_ADDRESS", m.get("LINK_ADDRESS")));
    }

    static String name(Map<String, String> m) {
        return "1".equals(m.get("MEMBER_TYPE")) ? m.get("MEMBER_NAME") : m.get("MEMBER_COMPANY");
    }

    List<Map<String, String>> regMember(Map<String, String> q) {
        String id = v(q, "MemberId"), pw = v(q, "Password");
        if (id.isEmpty() || pw.isEmpty()) return res("fail");
        if (members.containsKey(id)) return res("exists");
        String type = v(q, "MemberType").isEmpty() ? "1" : v(q, "MemberType");
        members.put(id, map("MEMBER_ID", id, "PASSWORD", pw, "MEMBER_TYPE", type, "MEMBER_NAME", "",
                "MEMBER_COMPANY", "", "PHONE", "", "LINK_ADDRESS", "", "DEVICE_ID", v(q, "DeviceID"),
                "APP_IMEI", v(q, "AppImei")));
        return res("success");
    }

    List<Map<String, String>> logout(Map<String, String> q) {
        Map<String, String> m = members.get(v(q, "MemberId"));
        if (m != null) {
            m.put("DEVICE_ID", "");
            m.put("APP_IMEI", "");
        }
        return res("success");
    }

    List<Map<String, String>> updateMember(Map<String, String> q) {
        Map<String, String> m = members.get(v(q, "MemberId"));
        if (m == null) return res("fail");
        // Name and company are kept apart; only the one the member type shows is written.
        if ("1".equals(m.get("MEMBER_TYPE"))) m.put("MEMBER_NAME", v(q, "MemberName"));
        else m.put("MEMBER_COMPANY", v(q, "MemberCompany"));
        m.put("PHONE", v(q, "MemberPhone"));
        m.put("LINK_ADDRESS", v(q, "MemberAddress"));
        return res("success");
    }

    List<Map<String, String>> insertOpinion(Map<String, String> q) {
        String mid = v(q, "MemberId"), text = v(q, "OpinionDesc");
        if (!members.containsKey(mid) || text.isEmpty()) return res("fail");
        opinions.add(map("MEMBER_ID", mid, "EMAIL", v(q, "Email"), "OPINION_DESC", text, "CREATE_DATE", now()));
        return res("success");
    }

    // ---------------------------------------------------------------- collections

    List<Map<String, String>> getCollect(Map<String, String> q) {
        String mid = v(q, "MemberId"), type = v(q, "CollectType");
        List<Map<String, String>> out = new ArrayList<>();
        if (!members.containsKey(mid)) return out;
        switch (type) {
            case "1":
                for (Map<String, String> l : links(mid)) out.add(waybillRow(l));
                out.sort(Comparator.comparing((Map<String, String> r) -> r.get("STATUS_DATE")).reversed());
                break;
            case "2": case "3": case "4":
                String[] keys = type.equals("2") ? K2 : type.equals("3") ? K3 : K4;
                for (Map<String, String> r : owned(type, mid)) out.add(row(r, keys));
                break;
            case "5": case "6":
                for (Map<String, String> o : orders) {
                    if (mid.equals(o.get("OPT_USER")) && type.equals("6") == "0".equals(o.get("ORDER_STATUS"))) {
                        out.add(row(o, K5));
                    }
                }
                break;
            case "7":
                double[] at = location(q);
                for (Map<String, String> r : owned("7", mid)) {
                    Map<String, String> c = companies.get(r.get("COMPANY_ID"));
                    if (c == null) continue;
                    Map<String, String> x = companyRow(c, at, mid);
                    x.putAll(r);
                    out.add(row(x, K7));
                }
                break;
            default:
        }
        return page(out, q);
    }

    List<Map<String, String>> setCollect(Map<String, String> q) {
        String mid = v(q, "MemberId"), type = v(q, "CollectType");
        if (!members.containsKey(mid)) return res("fail");
        switch (type) {
            case "1": {
                String id = v(q, "OrderId").trim();
                if (id.isEmpty()) return res("fail");
                Map<String, String> l = link(mid, id);
                if (l == null) {
                    l = map("MEMBER_ID", mid, "ORDER_ID", id, "IS_NEW", "0", "PICKUP", "0");
                    coll("1").add(0, l);
                }
                // The sent header is kept for waybills this server does not know; known ones
                // are answered from the waybill itself.
                for (int i = 0; i < STAR_FIELDS.length; i += 2) l.put(STAR_FIELDS[i + 1], v(q, STAR_FIELDS[i]));
                l.put("IF_COLLECT", "1");
                l.put("COLLECT_DATE", now());
                return res("success");
            }
            case "2": case "3": case "4": {
                Map<String, String> vals = values(type, q);
                if (vals.values().stream().limit(NID.get(type)).allMatch(String::isEmpty)) return res("fail");
                upsert(type, mid, vals);
                return res("success");
            }
            case "7": {
                String cid = v(q, "CompanyId");
                if (!companies.containsKey(cid)) return res("fail");
                if (owned("7", mid).stream().noneMatch(r -> cid.equals(r.get("COMPANY_ID")))) {
                    coll("7").add(0, map("MEMBER_ID", mid, "COMPANY_ID", cid, "COLLECT_DATE", now()));
                }
                return res("success");
            }
            default: return res("fail");
        }
    }

    List<Map<String, String>> updateCollect(Map<String, String> q) {
        String mid = v(q, "MemberId"), type = v(q, "CollectType");
        if (!members.containsKey(mid) || !FIELDS.containsKey(type)) return res("fail");
        String[] f = FIELDS.get(type);
        int n = NID.get(type);
        String[] oldId = new String[n];
        for (int i = 0; i < n; i++) oldId[i] = v(q, "Old" + f[2 * i]);
        Map<String, String> old = find(type, mid, oldId);
        if (old == null) return res("fail");
        Map<String, String> vals = values(type, q);
        String[] newId = vals.values().stream().limit(n).toArray(String[]::new);
        Map<String, String> dup = find(type, mid, newId);
        if (dup != null && dup != old) coll(type).remove(dup);
        old.putAll(vals); // in place, COLLECT_DATE kept
        return res("success");
    }

    List<Map<String, String>> delCollect(Map<String, String> q) {
        String mid = v(q, "MemberId"), type = v(q, "CollectType");
        if (!members.containsKey(mid)) return res("fail");
        switch (type) {
            case "1": {
                Map<String, String> l = link(mid, v(q, "OrderId").trim());
                if (l != null && "1".equals(l.get("PICKUP"))) l.put("IF_COLLECT", "0");
                else if (l != null) coll("1").remove(l);
                return res("success");
            }
            case "2": case "3": case "4": {
                // Parallel '##'-joined lists, one per identity column; goods names come quoted in "Goods".
                String[] f = FIELDS.get(type);
                int n = NID.get(type);
                String[][] lists = new String[n][];
                for (int i = 0; i < n; i++) lists[i] = split(type.equals("2") ? v(q, "Goods") : v(q, f[2 * i]));
                for (int k = 0; k < lists[0].length; k++) {
                    String[] id = new String[n];
                    for (int i = 0; i < n; i++) id[i] = k < lists[i].length ? lists[i][k] : "";
                    Map<String, String> r = find(type, mid, id);
                    if (r != null) coll(type).remove(r);
                }
                return res("success");
            }
            case "6": {
                List<String> codes = Arrays.asList(split(v(q, "OrderCodes")));
                orders.removeIf(o -> {
                    boolean drop = mid.equals(o.get("OPT_USER")) && "0".equals(o.get("ORDER_STATUS"))
                            && codes.contains(o.get("ORDER_CODE"));
                    if (drop) orderItems.remove(o.get("ORDER_CODE"));
                    return drop;
                });
                return res("success");
            }
            case "7": {
                String cid = v(q, "CompanyId");
                coll("7").removeIf(r -> mid.equals(r.get("MEMBER_ID")) && cid.equals(r.get("COMPANY_ID")));
                return res("success");
            }
            default: return res("fail");
        }
    }

    /** Column values of a type 2/3/4 entry from the request, identity columns first. */
    static Map<String, String> values(String type, Map<String, String> q) {
        String[] f = FIELDS.get(type);
        Map<String, String> vals = new LinkedHashMap<>();
        for (int i = 0; i < f.length; i += 2) vals.put(f[i + 1], v(q, f[i]));
        return vals;
    }

    /** Adds or refreshes an entry of type 2/3/4: it moves to the top with COLLECT_DATE = now. */
    void upsert(String type, String mid, Map<String, String> vals) {
        Map<String, String> old = find(type, mid, vals.values().stream().limit(NID.get(type)).toArray(String[]::new));
        if (old != null) coll(type).remove(old);
        Map<String, String> r = new LinkedHashMap<>(vals);
        r.put("MEMBER_ID", mid);
        r.put("COLLECT_DATE", now());
        coll(type).add(0, r);
    }

    /** The member's type 2/3/4 entry whose identity columns equal id, or null. */
    Map<String, String> find(String type, String mid, String[] id) {
        String[] f = FIELDS.get(type);
        for (Map<String, String> r : owned(type, mid)) {
            boolean same = true;
            for (int i = 0; i < id.length; i++) same &= id[i].equals(r.get(f[2 * i + 1]));
            if (same) return r;
        }
        return null;
    }

    List<Map<String, String>> coll(String type) {
        return collects.computeIfAbsent(type, k -> new ArrayList<>());
    }

    List<Map<String, String>> owned(String type, String mid) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : coll(type)) if (mid.equals(r.get("MEMBER_ID"))) out.add(r);
        return out;
    }

    /** Splits a '##'-joined list and strips the quotes around each item ('a'##'b'). */
    static String[] split(String s) {
        String[] parts = s.split("##", -1);
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p.length() >= 2 && p.startsWith("'") && p.endsWith("'")) parts[i] = p.substring(1, p.length() - 1);
        }
        return parts;
    }

    // ---------------------------------------------------------------- shipping orders

    List<Map<String, String>> saveOrder(Map<String, String> q) {
        String mid = v(q, "OptUser");
        List<Map<String, String>> items = parseGoods(v(q, "Goods"));
        if (!members.containsKey(mid) || items.isEmpty()) return res("err");
        String code = v(q, "OrderCode");
        Map<String, String> o = order(code);
        if (o != null && !mid.equals(o.get("OPT_USER"))) {
            o = null;
            code = "";
        }
        if (o == null) {
            if (code.isEmpty()) {
                code = "SO" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (++seq);
            }
            o = map("ORDER_CODE", code, "OPT_USER", mid);
        } else {
            orders.remove(o);
        }
        for (int i = 0; i < ORDER_FIELDS.length; i += 2) {
            o.put(ORDER_FIELDS[i + 1], v(q, ORDER_FIELDS[i]));
        }
        List<String> descs = new ArrayList<>();
        for (Map<String, String> it : items) descs.add(it.get("GoodDesc"));
        o.put("REMARK", v(q, "ShipRemark"));
        o.put("ORDER_STATUS", "1".equals(v(q, "IfSubmit")) ? "1" : "0");
        o.put("GOOD_DESC", String.join(",", descs));
        o.put("GOOD_NUM", String.valueOf(items.size()));
        o.put("OPT_DATE", now());
        orders.add(0, o);
        orderItems.put(code, items);
        // The app adds the goods, line and shipper to its own collections; so does the server.
        for (Map<String, String> it : items) {
            if (!it.get("GoodName").isEmpty()) upsert("2", mid, map("GOODS_NAME", it.get("GoodName")));
        }
        if (!o.get("START_STATION").isEmpty() && !o.get("END_STATION").isEmpty()) {
            upsert("3", mid, row(o, "START_STATION", "END_STATION", "START_STATION_DESC", "END_STATION_DESC"));
        }
        Map<String, String> shipper = row(o, "SHIPPER_NAME", "SHIPPER_PHONE", "SHIPPER_AREA", "SHIPPER_ADDRESS",
                "SHIPPER_AREA_DESC");
        if (!shipper.get("SHIPPER_NAME").isEmpty() && !shipper.get("SHIPPER_PHONE").isEmpty()
                && !shipper.get("SHIPPER_AREA_DESC").isEmpty() && !shipper.get("SHIPPER_ADDRESS").isEmpty()) {
            upsert("4", mid, shipper);
        }
        return res(code);
    }

    /**
     * Parses the app's goods text: items "{K##v&& K##v}" joined by "&& ", the text "null" for an
     * empty field. GoodDesc is rebuilt when missing.
     */
    static List<Map<String, String>> parseGoods(String s) {
        List<Map<String, String>> items = new ArrayList<>();
        s = s.trim();
        if (s.startsWith("{")) s = s.substring(1);
        if (s.endsWith("}")) s = s.substring(0, s.length() - 1);
        for (String item : s.split("\\}&& \\{")) {
            Map<String, String> m = new HashMap<>();
            for (String f : item.split("&& ")) {
                int i = f.indexOf("##");
                String val = i > 0 ? f.substring(i + 2).trim() : "";
                if (i > 0) m.put(f.substring(0, i).trim(), val.equals("null") ? "" : val);
            }
            for (String k : new String[]{"GoodName", "GoodPack", "GoodNum", "GoodWeight", "GoodTiji", "GoodDesc"}) {
                m.putIfAbsent(k, "");
            }
            if (m.get("GoodDesc").isEmpty()) {
                m.put("GoodDesc", m.get("GoodName") + (m.get("GoodPack").isEmpty() ? "" : "（" + m.get("GoodPack") + "）")
                        + (m.get("GoodNum").isEmpty() ? "" : " " + m.get("GoodNum") + "件")
                        + (m.get("GoodWeight").isEmpty() ? "" : " " + m.get("GoodWeight") + "kg")
                        + (m.get("GoodTiji").isEmpty() ? "" : " " + m.get("GoodTiji") + "m³"));
            }
            if (!m.get("GoodDesc").isEmpty()) items.add(m);
        }
        return items;
    }

    List<Map<String, String>> updateOrderStauts(Map<String, String> q) {
        Map<String, String> o = order(v(q, "OrderCode"));
        String to = v(q, "OrderStatus");
        if (o == null || !v(q, "OptUser").equals(o.get("OPT_USER")) || !(to.equals("1") || to.equals("2"))
                || "0".equals(o.get("ORDER_STATUS"))) {
            return res("fail");
        }
        o.put("ORDER_STATUS", to);
        return res("success");
    }

    Map<String, String> order(String code) {
        for (Map<String, String> o : orders) if (o.get("ORDER_CODE").equals(code)) return o;
        return null;
    }

    // ---------------------------------------------------------------- waybills

    List<Map<String, String>> orderGoods(Map<String, String> q) {
        String id = v(q, "OrderId").trim();
        Map<String, String> w = waybills.get(id);
        List<Map<String, String>> out = new ArrayList<>();
        if (w == null) return out;
        Map<String, String> head = header(w);
        Map<String, String> l = link(v(q, "MemberId"), id);
        head.put("IF_COLLECT", l == null ? "0" : l.get("IF_COLLECT"));
        for (Map<String, String> g : goods(id)) {
            Map<String, String> r = new HashMap<>(head);
            r.putAll(g);
            out.add(row(r, KGOODS));
        }
        return out;
    }

    List<Map<String, String>> orderHis(Map<String, String> q) {
        return project(nodes(v(q, "OrderId").trim()), KNODE);
    }

    /** Header of a waybill from its newest tracking node and its goods lines. */
    Map<String, String> header(Map<String, String> w) {
        String id = w.get("ORDER_ID");
        List<Map<String, String>> nodes = nodes(id);
        List<String> goods = new ArrayList<>();
        for (Map<String, String> g : goods(id)) {
            goods.add("● " + g.get("GOOD_NAME") + (g.get("NUM").isEmpty() ? "" : " " + g.get("NUM") + "件")
                    + (g.get("TIJI").isEmpty() ? "" : " " + g.get("TIJI") + "m³")
                    + (g.get("REAL_WEIGHT").isEmpty() ? "" : " " + g.get("REAL_WEIGHT") + "kg"));
        }
        return map("ORDER_ID", id, "COMPANY_NAME", w.get("COMPANY_NAME"), "COMPANY_LINE", w.get("COMPANY_LINE"),
                "ORDER_STATUS", w.get("ORDER_STATUS"),
                "STATUS_NAME", nodes.isEmpty() ? "" : nodes.get(0).get("STATUS_NAME"),
                "STATUS_DATE", nodes.isEmpty() ? "" : nodes.get(0).get("OPER_TIME"),
                "COMPANY_GOODS", String.join("abc", goods));
    }

    /** A type-1 row: the link, with the live header when the waybill is known. */
    Map<String, String> waybillRow(Map<String, String> link) {
        Map<String, String> r = new HashMap<>(link);
        Map<String, String> w = waybills.get(link.get("ORDER_ID"));
        if (w != null) r.putAll(header(w));
        return row(r, K1);
    }

    List<Map<String, String>> goods(String id) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> g : waybillGoods) if (id.equals(g.get("ORDER_ID"))) out.add(g);
        return out;
    }

    /** Tracking nodes, newest first. */
    List<Map<String, String>> nodes(String id) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> n : waybillNodes) if (id.equals(n.get("ORDER_ID"))) out.add(n);
        out.sort(Comparator.comparing((Map<String, String> n) -> n.get("OPER_TIME")).reversed());
        return out;
    }

    List<Map<String, String>> links(String mid) {
        return owned("1", mid);
    }

    Map<String, String> link(String mid, String orderId) {
        for (Map<String, String> l : links(mid)) if (orderId.equals(l.get("ORDER_ID"))) return l;
        return null;
    }

    // ---------------------------------------------------------------- line query

    List<Map<String, String>> getCompanyByLine(Map<String, String> q) {
        String start = v(q, "StartStation"), end = v(q, "EndStation"), mid = v(q, "MemberId");
        double[] at = location(q);
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> c : companies.values()) {
            String id = c.get("COMPANY_ID");
            if (!c.get("PARENT_ID").isEmpty() || companyLines.stream().noneMatch(l -> id.equals(l.get("COMPANY_ID"))
                    && covers(l.get("START_STATION"), start) && covers(l.get("END_STATION"), end))) {
                continue;
            }
            Map<String, String> r = companyRow(c, at, mid);
            r.put("BRANCH_NUM", String.valueOf(branches(id, start).size()));
            out.add(row(r, KCOMPANY));
        }
        return page(byDistance(out), q);
    }

    List<Map<String, String>> getCompanyBranch(Map<String, String> q) {
        double[] at = location(q);
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> b : branches(v(q, "CompanyId"), v(q, "StartStation"))) {
            out.add(row(companyRow(b, at, v(q, "MemberId")), KBRANCH));
        }
        return page(byDistance(out), q);
    }

    /** Branches of a company whose AREA covers the start station; BRANCH_NUM counts the same. */
    List<Map<String, String>> branches(String companyId, String start) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> b : companies.values()) {
            if (companyId.equals(b.get("PARENT_ID")) && covers(b.get("AREA"), start)) out.add(b);
        }
        return out;
    }

    /** A stored area code covers a requested one when the request equals it or starts with it. */
    static boolean covers(String stored, String requested) {
        return requested.isEmpty() || requested.startsWith(stored);
    }

    Map<String, String> companyRow(Map<String, String> c, double[] at, String mid) {
        Map<String, String> r = new HashMap<>(c);
        r.put("COMPANY_DIS", distance(at, c));
        r.put("IF_COLLECT", owned("7", mid).stream().anyMatch(x -> c.get("COMPANY_ID").equals(x.get("COMPANY_ID")))
                ? "1" : "0");
        return r;
    }

    /** Stable sort by COMPANY_DIS ascending; rows without a distance go last. */
    static List<Map<String, String>> byDistance(List<Map<String, String>> rows) {
        rows.sort(Comparator.comparingLong(r -> r.get("COMPANY_DIS").isEmpty() ? Long.MAX_VALUE
                : Long.parseLong(r.get("COMPANY_DIS"))));
        return rows;
    }

    /** (latitude, longitude) from Latitude/Lontitude, or null when absent. */
    static double[] location(Map<String, String> q) {
        try {
            return new double[]{Double.parseDouble(v(q, "Latitude")), Double.parseDouble(v(q, "Lontitude"))};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Haversine distance in whole metres to (GPS_Y, GPS_X), or "" when either end is unknown. */
    static String distance(double[] at, Map<String, String> c) {
        if (at == null || c.get("GPS_X").isEmpty() || c.get("GPS_Y").isEmpty()) return "";
        double lat1 = Math.toRadians(at[0]), lat2 = Math.toRadians(Double.parseDouble(c.get("GPS_Y")));
        double dLat = lat2 - lat1, dLng = Math.toRadians(Double.parseDouble(c.get("GPS_X")) - at[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return String.valueOf(Math.round(2 * 6371000 * Math.asin(Math.sqrt(h))));
    }

    // ---------------------------------------------------------------- helpers

    /** A request value; missing, "" and the text "null" all mean no value (""). */
    static String v(Map<String, String> q, String key) {
        String s = q.get(key);
        return s == null || s.equals("null") ? "" : s;
    }

    static List<Map<String, String>> res(String value) {
        return List.of(map("res", value));
    }

    static Map<String, String> map(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return m;
    }

    /** A row holding exactly the given keys, "" for missing values. */
    static Map<String, String> row(Map<String, String> src, String... keys) {
        Map<String, String> r = new LinkedHashMap<>();
        for (String k : keys) r.put(k, src.get(k) == null ? "" : src.get(k));
        return r;
    }

    static List<Map<String, String>> project(List<Map<String, String>> rows, String... keys) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : rows) out.add(row(r, keys));
        return out;
    }

    /** Rows i with StartNum <= i < EndNum (all rows when absent). */
    static List<Map<String, String>> page(List<Map<String, String>> rows, Map<String, String> q) {
        int from = Math.max(0, num(v(q, "StartNum"), 0)), to = Math.min(rows.size(), num(v(q, "EndNum"), rows.size()));
        return from >= to ? new ArrayList<>() : new ArrayList<>(rows.subList(from, to));
    }

    static int num(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
