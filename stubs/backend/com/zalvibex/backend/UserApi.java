// Part of the stand-in for the app's backend server (the "backend replacement" of the README):
// the user side: profile (LOGIN), license probe, app version and its placeholder APK, the
// update-library version, and the personal settings endpoints (31-36).
package com.zalvibex.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.zalvibex.backend.Backend.*;

final class UserApi {
    private UserApi() {
    }

    /** The profile fields SET_USER_DATA / SET_GUESTUSER_DATA store, as sent key -> stored key. */
    private static final String[][] PROFILE_FIELDS = {
            {"lastname", "lastname"}, {"firstname", "firstname"}, {"fullname", "fullName"},
            {"identity", "identity"}, {"country", "country"}, {"counties", "counties"},
            {"district", "district"}, {"user_school", "user_school"}, {"start_year", "start_year"},
            {"start_month", "start_month"}, {"student_id", "student_id"}, {"class_name", "class"},
            {"class_no", "class_no"}, {"gender", "gender"}, {"birth", "birth"}};

    static void routes(Backend b) {
        b.route("GET", "/license\\.txt", NONE, r -> text("Practice license: for testing with the backend replacement.\n"));
        b.route("GET", "/api/app_version", NONE, UserApi::appVersion);
        b.route("GET", "/api/update_version", NONE, UserApi::updateVersion);
        b.route("GET", "/download/[^/]+\\.apk", NONE, r -> file("application/vnd.android.package-archive",
                "placeholder: not a real APK (backend replacement)\n".getBytes(StandardCharsets.UTF_8)));
        b.route("GET", "/api/my/profile", BEARER, UserApi::profile);
        b.route("POST", "/api/personal_setting/get_user_data", REQ_USER, UserApi::getUserData);
        b.route("POST", "/api/personal_setting/set_user_data", REQ_USER, r -> setUserData(r, true));
        b.route("POST", "/api/personal_setting/set_Guestuser_data", REQ_USER, r -> setUserData(r, false));
        b.route("POST", "/api/my/profile/counties", NONE, UserApi::counties);
        b.route("POST", "/api/my/profile/district", NONE, UserApi::districts);
        b.route("POST", "/api/personal_setting/get_all_school", NONE, UserApi::schools);
    }

    /** LOGIN: the signed-in user's profile (everything but the password). */
    static Reply profile(Req r) {
        JSONObject u = r.user.clone();
        u.remove("password");
        return ok(u);
    }

    private static JSONObject versionRecord(Req r) {
        JSONObject v = r.data().getJSONObject("version");
        return v == null ? new JSONObject() : v;
    }

    /** /api/app_version?app=practice: the version record, update_address made absolute. */
    static Reply appVersion(Req r) {
        JSONObject v = versionRecord(r);
        return ok(obj("version", str(v, "version"),
                "update_address", absolute(r, str(v, "update_address")),
                "msg", str(v, "msg"),
                "is_forced_close", str(v, "is_forced_close")));
    }

    /** The update library's URL (UPDATE_VERSION_URL): {"result":{"version":...}} from the same record. */
    static Reply updateVersion(Req r) {
        return ok(obj("version", str(versionRecord(r), "version")));
    }

    /** 31: top-level (no envelope) profile fields of the user named in req. */
    static Reply getUserData(Req r) {
        JSONObject u = r.user;
        String year = str(u, "date_year");
        if (year.isEmpty()) {
            year = today().substring(0, 4);
        }
        return json(200, obj("lastname", str(u, "lastname"), "firstname", str(u, "firstname"),
                "identity", str(u, "identity"), "country", str(u, "country"),
                "counties", str(u, "counties"), "district", str(u, "district"),
                "user_school", str(u, "user_school"), "date_year", year,
                "start_year", str(u, "start_year"), "start_month", str(u, "start_month"),
                "student_id", str(u, "student_id"), "class", str(u, "class"), "class_no", str(u, "class_no")));
    }

    /** 32 / 33: stores the sent profile for the user (the password only when given); profile becomes "1". */
    static Reply setUserData(Req r, boolean full) {
        JSONObject req = r.reqJson();
        JSONObject u = r.user;
        for (String[] f : PROFILE_FIELDS) {
            if (req.containsKey(f[0])) {
                u.put(f[1], req.getString(f[0]));
            }
        }
        if (full && !str(req, "pwd").isEmpty()) {
            u.put("password", req.getString("pwd"));
        }
        u.put("profile", "1");
        return ok(obj("userName", u.getString("userName"), "fullName", str(u, "fullName"), "profile", "1"));
    }

    /** 34: {"result":[county names]}. */
    static Reply counties(Req r) {
        JSONArray names = new JSONArray();
        for (JSONObject c : objects(r.b.arr("counties"))) {
            names.add(c.getString("name"));
        }
        return ok(names);
    }

    /** 35: districts of the county in form field counties ([] for an unknown one). */
    static Reply districts(Req r) {
        JSONObject c = r.b.find("counties", "name", r.f("counties"));
        return ok(c == null || c.getJSONArray("districts") == null ? new JSONArray() : c.getJSONArray("districts"));
    }

    /** 36: schools whose name contains req.school: {"item_count":n,"all_school":{"0":name,...}}. */
    static Reply schools(Req r) {
        String typed = str(r.reqJson(), "school").trim();
        List<String> found = new ArrayList<>();
        JSONArray all = r.b.arr("schools");
        for (int i = 0; i < all.size(); i++) {
            if (!typed.isEmpty() && matches(all.getString(i), typed)) {
                found.add(all.getString(i));
            }
        }
        JSONObject map = new JSONObject(true);
        for (int i = 0; i < found.size(); i++) {
            map.put(String.valueOf(i), found.get(i));
        }
        return json(200, obj("state", "ok", "item_count", found.size(), "all_school", map));
    }
}
