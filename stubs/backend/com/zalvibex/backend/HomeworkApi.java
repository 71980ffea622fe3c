// Part of the stand-in for the app's backend server (the "backend replacement" of the README):
// homework: a course's homework by state (37/38) and a homework's details for a student
// (homeworkStudentData) or a teacher (homeworkTeacherData).
package com.zalvibex.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static com.zalvibex.backend.Backend.*;

final class HomeworkApi {
    private HomeworkApi() {
    }

    static void routes(Backend b) {
        b.route("GET", "/api/my/course/homework", BEARER, HomeworkApi::homeworkList);
        b.route("GET", "/api/my/homework_new/homeworkStudentData", BEARER, HomeworkApi::studentData);
        b.route("GET", "/api/my/homework_new/homeworkTeacherData", BEARER, HomeworkApi::teacherData);
    }

    static JSONObject handinOf(JSONObject hw, String userName) {
        for (JSONObject h : objects(hw.getJSONArray("handins"))) {
            if (userName.equalsIgnoreCase(h.getString("userName"))) {
                return h;
            }
        }
        return null;
    }

    /** Students of the homework's course who handed it in. */
    static int handinCount(Backend b, JSONObject hw) {
        int n = 0;
        for (String s : students(b.course(hw.getString("course_id")))) {
            if (handinOf(hw, s) != null) {
                n++;
            }
        }
        return n;
    }

    /**
     * 37/38: homework of the course in the state for the user. Student: unfinished = not handed
     * in, finished = handed in, expired = not handed in and past its end date. Teacher:
     * unfinished = some students have not handed in, finished = all have, ongoing = not past its
     * end date, expired = past it. count and after/before page on seq_id.
     */
    static Reply homeworkList(Req r) {
        JSONObject course = r.b.course(r.q("course_id"));
        String role = role(course, r.user);
        if (role == null) {
            return fail(403, "not a member of this course");
        }
        String state = r.q("state") == null ? "unfinished" : r.q("state");
        String userName = r.user.getString("userName");
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject hw : objects(r.b.arr("homework"))) {
            if (!course.getString("id").equals(hw.getString("course_id")) || !matches(hw.getString("name"), r.q("search"))) {
                continue;
            }
            boolean past = expired(hw, "end_date");
            boolean show;
            if ("teacher".equals(role)) {
                boolean all = handinCount(r.b, hw) == students(course).size();
                switch (state) {
                    case "finished": show = all; break;
                    case "ongoing": show = !past; break;
                    case "expired": show = past; break;
                    default: show = !all;
                }
            } else {
                boolean done = handinOf(hw, userName) != null;
                switch (state) {
                    case "finished": show = done; break;
                    case "expired": show = !done && past; break;
                    case "ongoing": show = !past; break;
                    default: show = !done;
                }
            }
            if (show) {
                items.add(obj("id", hw.getString("id"), "name", hw.getString("name"), "date", str(hw, "date"),
                        "seq_id", str(hw, "seq_id"), "publish_score", hw.getIntValue("publish_score"),
                        "test_assign_id", str(hw, "test_assign_id"), "course_id", course.getString("id"),
                        "course_name", course.getString("name"), "tested_id", ""));
            }
        }
        newestFirst(items);
        return ok(list(page(items, r)));
    }

    private static JSONObject homework(Req r) {
        JSONObject hw = r.b.find("homework", "id", r.q("homework_id"));
        return hw != null && role(r.b.course(hw.getString("course_id")), r.user) != null ? hw : null;
    }

    /** The student's view of a homework: the homework's fields and the user's hand-in. */
    static Reply studentData(Req r) {
        JSONObject hw = homework(r);
        if (hw == null) {
            return fail(404, "no such homework");
        }
        JSONObject h = handinOf(hw, r.user.getString("userName"));
        String status = h == null ? "未繳交" : str(h, "score").isEmpty() ? "已繳交" : "已批改";
        JSONArray types = hw.getJSONArray("allow_types");
        return ok(obj("homework_id", hw.getString("id"), "chapter_id", str(hw, "chapter_id"),
                "homework_name", hw.getString("name"), "homework_description", str(hw, "description"),
                "homework_end_date", str(hw, "end_date"), "teacher_file", str(hw, "teacher_file"),
                "student_file", str(h, "file"), "score", str(h, "score"),
                "student_description", str(h, "description"), "teacher_comment", str(h, "teacher_comment"),
                "homework_content", str(hw, "content"), "return_comment", str(h, "return_comment"),
                "status", status, "finish_homework_date", str(h, "date"),
                "allow_homework_type", types == null ? new JSONArray() : types,
                "allow_homework_size", str(hw, "allow_size")));
    }

    /** The teacher's view: hand-ins out of all students of the course, and each student's state. */
    static Reply teacherData(Req r) {
        JSONObject hw = homework(r);
        if (hw == null || !"teacher".equals(role(r.b.course(hw.getString("course_id")), r.user))) {
            return fail(404, "no such homework");
        }
        JSONArray students = new JSONArray();
        for (String s : students(r.b.course(hw.getString("course_id")))) {
            JSONObject h = handinOf(hw, s);
            JSONObject u = r.b.user(s);
            students.add(obj("userName", s, "fullName", str(u, "fullName"), "handin", h == null ? 0 : 1,
                    "date", str(h, "date"), "file", str(h, "file"), "score", str(h, "score")));
        }
        return ok(obj("handin_count", obj("handin", String.valueOf(handinCount(r.b, hw)),
                        "all", String.valueOf(students.size())),
                "teacher_homework", obj("id", hw.getString("id"), "name", hw.getString("name"),
                        "description", str(hw, "description"), "end_date", str(hw, "end_date"),
                        "teacher_file", str(hw, "teacher_file")),
                "students", students));
    }
}
