// Part of the stand-in for the app's backend server (the "backend replacement" of the README):
// exams: exam info (15), the exam zip built from the test's questions (question.json, page
// images, audio), download count (29), answer display types (45) and the hand-in (16) with grading.
package com.zalvibex.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static com.zalvibex.backend.Backend.*;

final class ExamApi {
    private ExamApi() {
    }

    /** Page layout of paged tests (px): the width PageView draws, default page height, entry box height, gap, top margin. */
    static final int PAGE_WIDTH = 1024, PAGE_HEIGHT = 1000, ENTRY_HEIGHT = 300, GAP = 40, TOP = 80;

    static void routes(Backend b) {
        b.route("GET", "/api/test/test_answer_type", NONE, ExamApi::answerType);
        b.route("POST", "/api/test/add_downloads/(\\d+)", BEARER, ExamApi::addDownloads);
        b.route("POST", "/api/test/tested", BEARER, ExamApi::handin);
        b.route("GET", "/api/test/(\\d+)", BEARER, ExamApi::examInfo);
        b.route("GET", "/download/exam/(\\d+)\\.zip", NONE, ExamApi::examZip);
    }

    /** May the user take or see this test: challenge tests for all, course tests for the course's members. */
    static boolean canSee(Backend b, JSONObject t, JSONObject user) {
        return t.getIntValue("challenge") == 1 || role(b.course(t.getString("course_id")), user) != null;
    }

    /** 15: the test's TestInfo with the link to its zip on this server. */
    static Reply examInfo(Req r) throws IOException {
        JSONObject t = r.b.test(r.group(1));
        if (t == null || !canSee(r.b, t, r.user)) {
            return fail(404, "no such test");
        }
        byte[] zip = zip(r.b, t);
        return ok(obj("exam_id", t.getString("id"), "exam_name", t.getString("name"),
                "time", t.getIntValue("time"), "is_pdf", t.getIntValue("is_pdf"),
                "link", r.base() + "/download/exam/" + t.getString("id") + ".zip",
                "size", String.valueOf(zip.length), "lastmodify", str(t, "lastmodify"),
                "expire", expired(t, "expire_date") ? 1 : 0,
                "publish_score", t.containsKey("publish_score") ? t.getIntValue("publish_score") : 1,
                "test_assign_id", str(t, "test_assign_id")));
    }

    static Reply examZip(Req r) throws IOException {
        JSONObject t = r.b.test(r.group(1));
        return t == null ? fail(404, "no such test") : file("application/zip", zip(r.b, t));
    }

    /** 29: counts a download. */
    static Reply addDownloads(Req r) {
        JSONObject t = r.b.test(r.group(1));
        if (t == null) {
            return fail(404, "no such test");
        }
        t.put("downloads", t.getIntValue("downloads") + 1);
        return ok(obj("test_id", t.getString("id"), "downloads", t.getIntValue("downloads")));
    }

    /** 45: one display type per question in order (0 letters, 1 digits), from each question's "display" or the test's option_display. */
    static Reply answerType(Req r) {
        JSONObject t = r.b.test(r.q("testId"));
        if (t == null) {
            return fail(404, "no such test");
        }
        JSONArray types = new JSONArray();
        for (JSONObject q : objects(t.getJSONArray("questions"))) {
            types.add(q.containsKey("display") ? q.getIntValue("display") : t.getIntValue("option_display"));
        }
        return ok(obj("answer_type_array", types));
    }

    // ---- the exam zip ----

    static int optionCount(JSONObject q) {
        JSONArray o = q.getJSONArray("options");
        return o == null ? 0 : o.size();
    }

    /** The exam zip of a test (cached while the test record is unchanged). */
    static byte[] zip(Backend b, JSONObject t) throws IOException {
        String key = JSON.toJSONString(t, SerializerFeature.DisableCircularReferenceDetect);
        byte[] cached = b.zipCache.get(key);
        if (cached != null) {
            return cached;
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        JSONObject content = t.getIntValue("is_pdf") == 1 ? pagedContent(t, entries) : singleContent(t);
        entries.put("question.json", JSON.toJSONString(content, SerializerFeature.PrettyFormat,
                SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
        for (JSONObject q : objects(t.getJSONArray("questions"))) {
            if (!str(q, "audio").isEmpty()) {
                entries.put("audio/" + q.getString("audio"), wav());
            }
        }
        byte[] bytes = zipOf(entries);
        b.zipCache.put(key, bytes);
        return bytes;
    }

    static byte[] zipOf(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** question.json of a single-question test (is_pdf 0). */
    static JSONObject singleContent(JSONObject t) {
        JSONArray items = new JSONArray();
        for (JSONObject q : objects(t.getJSONArray("questions"))) {
            JSONArray options = new JSONArray();
            JSONArray texts = q.getJSONArray("options");
            for (int i = 0; texts != null && i < texts.size(); i++) {
                options.add(obj("option", obj("option_content", texts.getString(i))));
            }
            items.add(obj("item", obj("id", q.getString("id"), "question", str(q, "question"),
                    "entry_answer_type", q.getString("type"), "option_count", options.size(),
                    "option_list", options, "audio", str(q, "audio"), "is_attach", q.getIntValue("is_attach"),
                    "question_template_id", str(q, "template_id"))));
        }
        return obj("test_id", t.getString("id"), "item_count", items.size(),
                "option_display", t.getIntValue("option_display"), "item_list", items);
    }

    /**
     * question.json of a paged test (is_pdf 1), with the page images added to entries. Entries are
     * boxes stacked down the pages (height per question "height" or ENTRY_HEIGHT); a box may run
     * onto the next page, which entry_end_position_page then names.
     */
    static JSONObject pagedContent(JSONObject t, Map<String, byte[]> entries) throws IOException {
        int h = t.getIntValue("page_height") > 0 ? t.getIntValue("page_height") : PAGE_HEIGHT;
        List<JSONObject> questions = objects(t.getJSONArray("questions"));
        List<int[]> boxes = new ArrayList<>(); // absolute start, end
        int y = TOP;
        for (JSONObject q : questions) {
            int eh = q.getIntValue("height") > 0 ? Math.min(q.getIntValue("height"), h - TOP) : ENTRY_HEIGHT;
            boxes.add(new int[]{y, y + eh});
            y += eh + GAP;
        }
        int pageCount = Math.max(1, (y - GAP + h - 1) / h);
        JSONArray pages = new JSONArray();
        List<JSONArray> pageEntries = new ArrayList<>();
        for (int p = 0; p < pageCount; p++) {
            pageEntries.add(new JSONArray());
        }
        for (int k = 0; k < questions.size(); k++) {
            JSONObject q = questions.get(k);
            int start = boxes.get(k)[0], end = boxes.get(k)[1];
            int sp = start / h, ep = (end - 1) / h;
            pageEntries.get(sp).add(obj("page_entry", obj("id", q.getString("id"), "entry_id", k + 1,
                    "entry_position", (start - sp * h) + "," + (end - ep * h),
                    "entry_end_position_page", ep + 1, "entry_group_position", 0,
                    "entry_answer_count", optionCount(q), "entry_answer_type", q.getString("type"),
                    "audio", str(q, "audio"), "is_attach", q.getIntValue("is_attach"))));
        }
        for (int p = 0; p < pageCount; p++) {
            pages.add(obj("page", obj("page_id", p + 1, "page_entry_count", pageEntries.get(p).size(),
                    "page_entry_list", pageEntries.get(p))));
            entries.put((p + 1) + ".jpg", pageImage(t, questions, boxes, p, pageCount, h));
        }
        return obj("exam_id", t.getString("id"), "page_count", pageCount, "page_height", h,
                "option_display", t.getIntValue("option_display"), "time", t.getIntValue("time"), "page_list", pages);
    }

    /** A plain placeholder page: white, the page number, and each entry's box with its question number. */
    static byte[] pageImage(JSONObject t, List<JSONObject> questions, List<int[]> boxes, int page, int pageCount, int h)
            throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        BufferedImage img = new BufferedImage(PAGE_WIDTH, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, PAGE_WIDTH, h);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 24));
        int top = page * h, bottom = top + h;
        for (int k = 0; k < questions.size(); k++) {
            int start = boxes.get(k)[0], end = boxes.get(k)[1];
            if (end <= top || start >= bottom) {
                continue;
            }
            int y1 = Math.max(start, top) - top, y2 = Math.min(end, bottom) - top;
            g.setColor(new Color(0xEE, 0xF3, 0xFA));
            g.fillRect(40, y1, PAGE_WIDTH - 80, y2 - y1);
            g.setColor(new Color(0x33, 0x55, 0x99));
            g.setStroke(new BasicStroke(3));
            g.drawRect(40, y1, PAGE_WIDTH - 80, y2 - y1 - 1);
            JSONObject q = questions.get(k);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
            String label = "Q" + (k + 1) + (start < top ? " (cont.)" : "");
            g.drawString(label, 60, Math.min(y1 + 55, y2 - 10));
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 26));
            String kind = q.getString("type") + ("FB".equals(q.getString("type")) ? "  (fill in)" : "  (" + optionCount(q) + " options)");
            if (start >= top) {
                g.drawString(kind, 220, Math.min(y1 + 55, y2 - 10));
            }
        }
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 22));
        g.drawString("Test " + t.getString("id") + "  page " + (page + 1) + " / " + pageCount, PAGE_WIDTH - 300, h - 12);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** A short placeholder sound: 0.5 s of a 440 Hz tone, 8 kHz 8-bit mono WAV. */
    static byte[] wav() {
        int rate = 8000, n = rate / 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        writeInt(out, 36 + n, 4);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, rate, 4);
        writeInt(out, rate, 4);
        writeInt(out, 1, 2);
        writeInt(out, 8, 2);
        writeAscii(out, "data");
        writeInt(out, n, 4);
        for (int i = 0; i < n; i++) {
            out.write(128 + (int) (60 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    }

    private static void writeInt(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((v >> (8 * i)) & 0xFF);
        }
    }

    // ---- hand-in ----

    /** Points of a question: its "score", else an equal share of 100. */
    static int points(JSONObject t, JSONObject q) {
        if (q.containsKey("score")) {
            return q.getIntValue("score");
        }
        int n = Math.max(1, t.getJSONArray("questions").size());
        return 100 / n;
    }

    /** Is the answer right: choices compare the bitmask numbers, FB the trimmed text. */
    static boolean correct(JSONObject q, String answer) {
        String key = str(q, "answer");
        if (answer == null) {
            return false;
        }
        if ("FB".equalsIgnoreCase(q.getString("type"))) {
            return answer.trim().equals(key.trim());
        }
        return num(answer) >= 0 && num(answer) == num(key);
    }

    /** The user's answer to a question in a hand-in, or null. */
    static JSONObject answerOf(JSONObject handin, String questionId) {
        for (JSONObject a : objects(handin == null ? null : handin.getJSONArray("answers"))) {
            if (questionId.equals(a.getString("id"))) {
                return a;
            }
        }
        return null;
    }

    static int grade(JSONObject t, JSONObject handin) {
        int score = 0;
        for (JSONObject q : objects(t.getJSONArray("questions"))) {
            JSONObject a = answerOf(handin, q.getString("id"));
            if (a != null && correct(q, a.getString("answer"))) {
                score += points(t, q);
            }
        }
        return score;
    }

    /**
     * 16: multipart part "ans" = zip of answer.json (AnswerSubmitPdf) and answer<questionId>.jpg
     * photos; grades it, stores the hand-in and returns {"tested_id"}.
     */
    static Reply handin(Req r) throws IOException {
        byte[] ans = r.files.get("ans");
        if (ans == null) {
            return fail(400, "missing part ans");
        }
        JSONObject answerJson = null;
        JSONObject photos = new JSONObject(true);
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(ans))) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                String name = e.getName().substring(e.getName().lastIndexOf('/') + 1);
                byte[] bytes = readAll(zip);
                if ("answer.json".equals(name)) {
                    answerJson = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), Feature.OrderedField);
                } else if (name.startsWith("answer") && name.endsWith(".jpg")) {
                    photos.put(name, Base64.getEncoder().encodeToString(bytes));
                }
            }
        }
        if (answerJson == null) {
            return fail(400, "answer.json missing from ans");
        }
        JSONObject t = r.b.test(answerJson.getString("test_id"));
        if (t == null || !canSee(r.b, t, r.user)) {
            return fail(404, "no such test");
        }
        JSONArray answers = new JSONArray();
        int seconds = 0;
        for (JSONObject a : objects(answerJson.getJSONArray("question_answer"))) {
            answers.add(obj("id", a.getString("id"), "answer", str(a, "answer"), "time", a.getIntValue("time"),
                    "attach", str(a, "attach")));
            seconds += a.getIntValue("time");
        }
        JSONObject h = obj("tested_id", r.b.nextId("handins", "tested_id", 6001),
                "test_id", t.getString("id"), "userName", r.user.getString("userName"),
                "course_id", str(t, "course_id"), "test_assign_id", str(t, "test_assign_id"),
                "date", now(), "date_start", str(answerJson, "date_start"), "date_end", str(answerJson, "date_end"),
                "time", seconds, "score", 0, "have_read", 0, "answers", answers, "photos", photos,
                "comments", new JSONObject(true));
        h.put("score", grade(t, h));
        r.b.arr("handins").add(h);
        return ok(obj("tested_id", h.getString("tested_id"), "score", String.valueOf(h.getIntValue("score"))));
    }
}
