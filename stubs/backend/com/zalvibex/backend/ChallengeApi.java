// Part of the stand-in for the app's backend server (the "backend replacement" of the README):
// self-challenge: the types (24), the test and question conditions (21/18) with their searches
// (TEST_LIST 22), a test composed from the question bank, the ranking (23) and the history (28).
package com.zalvibex.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static com.zalvibex.backend.Backend.*;

final class ChallengeApi {
    private ChallengeApi() {
    }

    static final String TEST_PATH = "/api/test/self_challenge/test";
    static final String QUESTION_PATH = "/api/test/self_challenge/question";

    static void routes(Backend b) {
        b.route("GET", "/api/test/self_challenge", BEARER, ChallengeApi::types);
        b.route("GET", TEST_PATH, BEARER, ChallengeApi::tests);
        b.route("GET", QUESTION_PATH, BEARER, ChallengeApi::question);
        b.route("GET", "/api/test/self_challenge/rank", BEARER, ChallengeApi::rank);
        b.route("GET", "/api/test/self_challenge/tested", BEARER, ChallengeApi::history);
    }

    /** 24: the challenge types of the data, each path made an absolute URL on this server. */
    static Reply types(Req r) {
        JSONArray out = new JSONArray();
        for (JSONObject t : objects(r.b.arr("challenge_types"))) {
            boolean condition = !str(t, "type").isEmpty();
            out.add(obj("name", t.getString("name"), "type", str(t, "type"), "parameter", str(t, "parameter"),
                    "filter_url", condition ? absolute(r, str(t, "path")) : "",
                    "query_url", condition ? "" : absolute(r, str(t, "path"))));
        }
        return ok(obj("type", out));
    }

    /** 21 / 18: a condition: {"url", "filter":[{"name","parameter":"keyword","parameter_value":[keywords]}]}. */
    static JSONObject condition(Req r, String path, List<JSONObject> keywordSources) {
        Set<String> words = new LinkedHashSet<>();
        for (JSONObject o : keywordSources) {
            JSONArray k = o.getJSONArray("keywords");
            for (int i = 0; k != null && i < k.size(); i++) {
                words.add(k.getString(i));
            }
        }
        JSONArray values = new JSONArray();
        for (String w : words) {
            values.add(obj("name", w, "value", w));
        }
        JSONArray filter = new JSONArray();
        filter.add(obj("name", "關鍵字", "parameter", "keyword", "parameter_value", values));
        return obj("url", r.base() + path, "filter", filter);
    }

    /** Published challenge tests. */
    static List<JSONObject> challengeTests(Backend b) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : objects(b.arr("tests"))) {
            if (t.getIntValue("challenge") == 1 && t.getIntValue("published") == 1) {
                out.add(t);
            }
        }
        return out;
    }

    static boolean hasKeyword(JSONObject o, String text, String word) {
        if (matches(text, word)) {
            return true;
        }
        JSONArray k = o.getJSONArray("keywords");
        for (int i = 0; k != null && i < k.size(); i++) {
            if (matches(k.getString(i), word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * TEST_CONDITION / TEST_LIST: no query gives the condition; with a query, the challenge tests
     * whose name or keywords contain keyword= (or search=), newest first, paged.
     */
    static Reply tests(Req r) {
        List<JSONObject> all = challengeTests(r.b);
        if (r.rawQuery == null || r.rawQuery.isEmpty()) {
            return ok(condition(r, TEST_PATH, all));
        }
        String word = r.q("keyword") != null ? r.q("keyword") : r.q("search");
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject t : all) {
            if (hasKeyword(t, t.getString("name"), word)) {
                items.add(r.b.testItem(t, null));
            }
        }
        newestFirst(items);
        return ok(list(page(items, r)));
    }

    /**
     * QUESTION_CONDITION / QUESTION_BASE: no query gives the condition; with keyword= it composes
     * a new challenge test from the bank questions whose keywords or text contain the word,
     * stores it and returns {"test_id"}; no match gives a state that is not ok.
     */
    static Reply question(Req r) {
        List<JSONObject> bank = objects(r.b.arr("question_bank"));
        if (r.rawQuery == null || r.rawQuery.isEmpty()) {
            return ok(condition(r, QUESTION_PATH, bank));
        }
        String word = r.q("keyword") != null ? r.q("keyword").trim() : r.q("search") != null ? r.q("search").trim() : "";
        JSONArray questions = new JSONArray();
        for (JSONObject q : bank) {
            if (!word.isEmpty() && hasKeyword(q, q.getString("question"), word)) {
                JSONObject copy = q.clone();
                copy.remove("keywords");
                if (str(copy, "template_id").isEmpty()) {
                    copy.put("template_id", q.getString("id"));
                }
                questions.add(copy);
            }
        }
        if (questions.isEmpty()) {
            return fail(200, "no question matches " + word);
        }
        for (int i = 0; i < questions.size(); i++) {
            questions.getJSONObject(i).put("score", 100 / questions.size() + (i == 0 ? 100 % questions.size() : 0));
        }
        String id = r.b.nextId("tests", "id", 9001);
        JSONObject t = obj("id", id, "name", "題庫挑戰：" + word, "course_id", "", "test_assign_id", "",
                "seq_id", id, "date", today(), "expire_date", "", "published", 1, "publish_score", 1,
                "is_pdf", 0, "time", 0, "lastmodify", now(), "downloads", 0, "challenge", 1, "question_base", 1,
                "keywords", new JSONArray(), "option_display", 0, "questions", questions);
        t.getJSONArray("keywords").add(word);
        r.b.arr("tests").add(t);
        return ok(obj("test_id", id));
    }

    /** 23: challenge tests ranked by their number of hand-ins (most first), paged by position. */
    static Reply rank(Req r) {
        List<JSONObject> tests = challengeTests(r.b);
        tests.sort((x, y) -> {
            int c = Integer.compare(r.b.handinsOf(y.getString("id")).size(), r.b.handinsOf(x.getString("id")).size());
            return c != 0 ? c : Long.compare(num(y.getString("seq_id")), num(x.getString("seq_id")));
        });
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject t : tests) {
            items.add(r.b.testItem(t, null));
        }
        return ok(list(page(items, r)));
    }

    /** 28: the user's hand-ins of challenge tests, newest first, paged on tested_id. */
    static Reply history(Req r) {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject h : ResultApi.handinsOfUser(r.b, r.user)) {
            JSONObject t = r.b.test(h.getString("test_id"));
            if (t != null && t.getIntValue("challenge") == 1) {
                items.add(ResultApi.handinItem(r.b, h));
            }
        }
        return ok(list(page(items, r)));
    }
}
