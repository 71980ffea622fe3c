// Part of the stand-in for the app's backend server (the "backend replacement" of the README):
// courses and test lists: course list (12), enrolment (30), a course's tests (13/14),
// the user's unfinished assignments (19) and their count (20).
package com.zalvibex.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static com.zalvibex.backend.Backend.*;

final class CourseApi {
    private CourseApi() {
    }

    static void routes(Backend b) {
        b.route("GET", "/api/my/course/ongoing", BEARER, CourseApi::courseList);
        b.route("POST", "/api/my/validate_join_course/Check_Course_Id_and_Join", REQ_USER, CourseApi::validateJoin);
        b.route("GET", "/api/my/course/test", BEARER, CourseApi::courseTests);
        b.route("GET", "/api/test/test_assign/count", BEARER, r -> ok(obj("total", unfinished(r.b, r.user).size())));
        b.route("GET", "/api/test/test_assign", BEARER, CourseApi::testAssign);
    }

    private static boolean hasResType(JSONObject course, String resType) {
        JSONArray types = course.getJSONArray("res_types");
        return types == null || types.contains(resType == null || resType.isEmpty() ? "test" : resType);
    }

    /** 12: the user's published courses of that res_type, with the user's role in each. */
    static Reply courseList(Req r) {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject c : objects(r.b.arr("courses"))) {
            String role = role(c, r.user);
            if (role != null && c.getIntValue("published") == 1 && hasResType(c, r.q("res_type"))) {
                items.add(obj("id", c.getString("id"), "name", c.getString("name"), "date", str(c, "date"), "role", role));
            }
        }
        return ok(list(items));
    }

    /**
     * 30: req {"ID_Type":"0" course id | "1" pass id, "user ID", "Course ID"}; plain-text answer
     * in the words the app looks for: no match, unpublished, already enroll, wait, success.
     */
    static Reply validateJoin(Req r) {
        JSONObject req = r.reqJson();
        String typed = str(req, "Course ID").trim();
        String key = "1".equals(str(req, "ID_Type")) ? "pass_id" : "id";
        JSONObject course = typed.isEmpty() ? null : r.b.find("courses", key, typed);
        if (course == null || !hasResType(course, r.q("res_type"))) {
            return text("no match");
        }
        if (course.getIntValue("published") != 1) {
            return text("unpublished");
        }
        if (role(course, r.user) != null) {
            return text("already enroll");
        }
        String userName = r.user.getString("userName");
        if (course.getIntValue("need_approval") == 1) {
            JSONArray pending = course.getJSONArray("pending");
            if (pending == null) {
                pending = new JSONArray();
                course.put("pending", pending);
            }
            if (!pending.contains(userName)) {
                pending.add(userName);
            }
            return text("wait");
        }
        JSONArray members = course.getJSONArray("members");
        if (members == null) {
            members = new JSONArray();
            course.put("members", members);
        }
        members.add(obj("userName", userName, "role", "student"));
        return text("success");
    }

    /** Published tests of a course (not challenge tests). */
    static List<JSONObject> courseTestRecords(Backend b, String courseId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : objects(b.arr("tests"))) {
            if (courseId.equals(t.getString("course_id")) && t.getIntValue("published") == 1) {
                out.add(t);
            }
        }
        return out;
    }

    /** A student's state of a test: finished (handed in), expired, or unfinished. */
    static String studentState(Backend b, JSONObject t, JSONObject user) {
        if (b.latestHandin(t.getString("id"), user.getString("userName")) != null) {
            return "finished";
        }
        return expired(t, "expire_date") ? "expired" : "unfinished";
    }

    /** The user's unfinished assigned tests over all courses where the user is a student, newest first. */
    static List<JSONObject> unfinished(Backend b, JSONObject user) {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject c : objects(b.arr("courses"))) {
            if (!"student".equals(role(c, user)) || c.getIntValue("published") != 1) {
                continue;
            }
            for (JSONObject t : courseTestRecords(b, c.getString("id"))) {
                if ("unfinished".equals(studentState(b, t, user))) {
                    items.add(b.testItem(t, null));
                }
            }
        }
        newestFirst(items);
        return items;
    }

    /**
     * 13/14: tests of the course in the given state for the user (by the user's role in it):
     * student unfinished / finished / expired; teacher finished (has hand-ins) / ongoing (published,
     * not expired) / expired. &search= filters on the name; count and before/after page.
     */
    static Reply courseTests(Req r) {
        JSONObject course = r.b.course(r.q("course_id"));
        String role = role(course, r.user);
        if (role == null) {
            return fail(403, "not a member of this course");
        }
        String state = r.q("state") == null ? "unfinished" : r.q("state");
        String userName = r.user.getString("userName");
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject t : courseTestRecords(r.b, course.getString("id"))) {
            if (!matches(t.getString("name"), r.q("search"))) {
                continue;
            }
            String id = t.getString("id");
            if ("teacher".equals(role)) {
                boolean show;
                switch (state) {
                    case "finished": show = !r.b.handinsOf(id).isEmpty(); break;
                    case "ongoing": show = !expired(t, "expire_date"); break;
                    case "expired": show = expired(t, "expire_date"); break;
                    default: show = !expired(t, "expire_date");
                }
                if (show) {
                    items.add(r.b.testItem(t, null));
                }
            } else if (state.equals(studentState(r.b, t, r.user))) {
                items.add(r.b.testItem(t, "finished".equals(state) ? r.b.latestHandin(id, userName) : null));
            }
        }
        newestFirst(items);
        return ok(list(page(items, r)));
    }

    /** 19: the user's unfinished assignments over all courses, paged. */
    static Reply testAssign(Req r) {
        return ok(list(page(unfinished(r.b, r.user), r)));
    }
}
