// Part of the stand-in for the app's backend server (the "backend replacement" of the README):
// results from the stored hand-ins: the analysis (11) with statistics and the answer-photo zip,
// marking a hand-in read (25), the user's hand-ins (26) and their count (27).
package com.zalvibex.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.zalvibex.backend.Backend.*;

final class ResultApi {
    private ResultApi() {
    }

    static void routes(Backend b) {
        b.route("GET", "/api/test/answer", BEARER, ResultApi::answer);
        b.route("GET", "/api/test/tested/count", BEARER, r -> ok(obj("total", handinsOfUser(r.b, r.user).size())));
        b.route("GET", "/api/test/tested", BEARER, ResultApi::testedList);
        b.route("POST", "/api/test/tested/(\\d+)", BEARER, ResultApi::haveRead);
        b.route("GET", "/download/answer/(\\d+)\\.zip", NONE, ResultApi::answerZip);
    }

    /** The user's hand-ins, newest first. */
    static List<JSONObject> handinsOfUser(Backend b, JSONObject user) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject h : objects(b.arr("handins"))) {
            if (user.getString("userName").equalsIgnoreCase(h.getString("userName"))) {
                out.add(h);
            }
        }
        out.sort((x, y) -> Long.compare(num(y.getString("tested_id")), num(x.getString("tested_id"))));
        return out;
    }

    /** A list item for a hand-in: the test's item with the hand-in's date, tested_id, have_read, and seq_id = tested_id. */
    static JSONObject handinItem(Backend b, JSONObject h) {
        JSONObject t = b.test(h.getString("test_id"));
        JSONObject item = b.testItem(t, h);
        item.put("seq_id", h.getString("tested_id"));
        return item;
    }

    /** 26: the user's hand-ins (tested_id, publish_score, have_read), paged on tested_id. */
    static Reply testedList(Req r) {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject h : handinsOfUser(r.b, r.user)) {
            if (r.b.test(h.getString("test_id")) != null) {
                items.add(handinItem(r.b, h));
            }
        }
        return ok(list(page(items, r)));
    }

    /** 25: marks the user's hand-in read. */
    static Reply haveRead(Req r) {
        JSONObject h = r.b.find("handins", "tested_id", r.group(1));
        if (h == null || !r.user.getString("userName").equalsIgnoreCase(h.getString("userName"))) {
            return fail(404, "no such hand-in");
        }
        h.put("have_read", 1);
        h.put("date_read", r.f("date_read") == null ? now() : r.f("date_read"));
        return ok(obj("tested_id", h.getString("tested_id"), "have_read", 1));
    }

    /** The analysis's zip.link: zip of the hand-in's photos (answer<questionId>.jpg). */
    static Reply answerZip(Req r) throws IOException {
        JSONObject h = r.b.find("handins", "tested_id", r.group(1));
        JSONObject photos = h == null ? null : h.getJSONObject("photos");
        if (photos == null || photos.isEmpty()) {
            return fail(404, "no photos");
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (String name : photos.keySet()) {
            entries.put(name, Base64.getDecoder().decode(photos.getString(name)));
        }
        return file("application/zip", ExamApi.zipOf(entries));
    }

    static double avg(List<JSONObject> handins) {
        double sum = 0;
        for (JSONObject h : handins) {
            sum += h.getIntValue("score");
        }
        return handins.isEmpty() ? 0 : sum / handins.size();
    }

    /** Hand-ins sorted by score, best first. */
    static List<JSONObject> byScore(List<JSONObject> handins) {
        List<JSONObject> out = new ArrayList<>(handins);
        out.sort((x, y) -> Integer.compare(y.getIntValue("score"), x.getIntValue("score")));
        return out;
    }

    /**
     * 11: per question the key, the user's answer and comments; statistic over the test's
     * hand-ins (newest per user); zip.link to the hand-in's photos or "". readonly=1 (a teacher of
     * the course) answers for the whole test, with no user answers.
     */
    static Reply answer(Req r) {
        Backend b = r.b;
        JSONObject t = b.test(r.q("test_id"));
        if (t == null || !ExamApi.canSee(b, t, r.user)) {
            return fail(404, "no such test");
        }
        String testId = t.getString("id");
        boolean readonly = "1".equals(r.q("readonly"));
        JSONObject course = b.course(t.getString("course_id"));
        JSONObject mine = null;
        if (readonly) {
            if (course != null && !"teacher".equals(role(course, r.user))) {
                return fail(403, "not a teacher of this course");
            }
        } else {
            JSONObject h = b.find("handins", "tested_id", r.q("tested_id"));
            if (h != null && testId.equals(h.getString("test_id"))
                    && r.user.getString("userName").equalsIgnoreCase(h.getString("userName"))) {
                mine = h;
            } else {
                mine = b.latestHandin(testId, r.user.getString("userName"));
            }
            if (mine == null) {
                return fail(404, "no hand-in of this test");
            }
            if (t.containsKey("publish_score") && t.getIntValue("publish_score") != 1) {
                return fail(200, "score not published");
            }
        }

        JSONArray answers = new JSONArray();
        JSONObject comments = mine == null ? null : mine.getJSONObject("comments");
        for (JSONObject q : objects(t.getJSONArray("questions"))) {
            String qid = q.getString("id");
            boolean fb = "FB".equalsIgnoreCase(q.getString("type"));
            JSONObject a = ExamApi.answerOf(mine, qid);
            String my = a == null ? "" : str(a, "answer");
            if (!fb && num(my) < 0) {
                my = "0";
            }
            boolean right = a != null && ExamApi.correct(q, my);
            answers.add(obj("id", qid, "answer_correct", str(q, "answer"), "answer_my", my,
                    "comment", comments == null ? "" : str(comments, qid),
                    "comment_correct", str(q, "explain"),
                    "score_correct", String.valueOf(ExamApi.points(t, q)),
                    "score_my", String.valueOf(right ? ExamApi.points(t, q) : 0)));
        }

        // the test's hand-ins: newest per user, the viewed one standing for its user
        List<JSONObject> set = new ArrayList<>();
        for (JSONObject h : b.latestPerUser(testId)) {
            set.add(mine != null && h.getString("userName").equalsIgnoreCase(mine.getString("userName")) ? mine : h);
        }
        List<JSONObject> ranked = byScore(set);
        JSONObject stat = new JSONObject(true);
        if (mine != null) {
            int better = 0;
            for (JSONObject h : set) {
                if (h.getIntValue("score") > mine.getIntValue("score")) {
                    better++;
                }
            }
            stat.put("rank", String.valueOf(better + 1));
            stat.put("score", String.valueOf(mine.getIntValue("score")));
        } else {
            stat.put("rank", "-");
            stat.put("score", "-");
        }
        stat.put("complete", String.valueOf(set.size()));
        stat.put("need", course == null ? null : String.valueOf(students(course).size()));
        stat.put("average", set.isEmpty() ? "-" : fmt(avg(set)));
        stat.put("max", ranked.isEmpty() ? "-" : String.valueOf(ranked.get(0).getIntValue("score")));
        stat.put("min", ranked.isEmpty() ? "-" : String.valueOf(ranked.get(ranked.size() - 1).getIntValue("score")));
        stat.put("sub_avg", subjectAverage(b, t));
        stat.put("pre_avg", previousAverage(b, mine));

        // dimension rows: the ranked hand-ins cut into at most four equal groups, best first
        JSONArray dims = new JSONArray();
        int dimensionRank = 0;
        int size = Math.max(1, (ranked.size() + 3) / 4);
        for (int g = 0; g * size < ranked.size(); g++) {
            List<JSONObject> group = ranked.subList(g * size, Math.min(ranked.size(), (g + 1) * size));
            dims.add(obj("complete", String.valueOf(group.size()), "average", fmt(avg(group)),
                    "max", String.valueOf(group.get(0).getIntValue("score")),
                    "min", String.valueOf(group.get(group.size() - 1).getIntValue("score"))));
            if (mine != null && group.contains(mine)) {
                dimensionRank = g + 1;
            }
        }
        stat.put("dimension_rank", dimensionRank);
        stat.put("dimension", dims);

        JSONObject photos = mine == null ? null : mine.getJSONObject("photos");
        String link = photos == null || photos.isEmpty() ? ""
                : r.base() + "/download/answer/" + mine.getString("tested_id") + ".zip";
        JSONObject zip = obj("link", link, "lastmodify", mine == null ? "" : str(mine, "date"));
        return ok(obj("answer", answers, "status", "ok", "statistic", stat, "zip", zip));
    }

    /** Average of the newest hand-ins per user over all tests of the same course (all challenge tests for a challenge test). */
    static String subjectAverage(Backend b, JSONObject t) {
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject other : objects(b.arr("tests"))) {
            boolean same = t.getIntValue("challenge") == 1 ? other.getIntValue("challenge") == 1
                    : str(t, "course_id").equals(str(other, "course_id"));
            if (same) {
                all.addAll(b.latestPerUser(other.getString("id")));
            }
        }
        return all.isEmpty() ? "-" : fmt(avg(all));
    }

    /** The user's average over their hand-ins of other tests made before this one ("-" if none). */
    static String previousAverage(Backend b, JSONObject mine) {
        if (mine == null) {
            return "-";
        }
        List<JSONObject> before = new ArrayList<>();
        for (JSONObject h : objects(b.arr("handins"))) {
            if (h.getString("userName").equalsIgnoreCase(mine.getString("userName"))
                    && !h.getString("test_id").equals(mine.getString("test_id"))
                    && num(h.getString("tested_id")) < num(mine.getString("tested_id"))) {
                before.add(h);
            }
        }
        return before.isEmpty() ? "-" : fmt(avg(before));
    }
}
