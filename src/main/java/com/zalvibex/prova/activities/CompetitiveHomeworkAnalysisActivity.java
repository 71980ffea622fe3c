/*
 * Reads one homework from the launching intent's extras and fills a screen that has two
 * alternative forms. onCreate binds the views and then fills them, which also stores the role and
 * course name in fields. onStart runs after onCreate and reads those fields to build the header
 * line, which it colours by the inherited offline flag. The back button only finishes the
 * activity.
 */
package com.zalvibex.prova.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvibex.prova.R;

/**
 * Shows one homework's details as MyHomeworkActivity hands them over in the intent's extras: a
 * student's own hand-in (role "student") or a teacher's hand-in count (role "teacher"). It makes
 * no request of its own.
 */
public class CompetitiveHomeworkAnalysisActivity extends BaseActivity {

	/**
	 * Header bar: its text is the course name plus a role suffix, and its background turns red
	 * when offline.
	 */
	private TextView tv_information;
	private LinearLayout studentLayout;
	private LinearLayout teacherLayout;
	private TextView tv_course_name;
	private TextView tv_homework_name;
	private TextView tv_homework_description;
	private TextView tv_homework_end_date;
	private TextView tv_teacher_file;
	private TextView tv_student_file;
	private TextView tv_handin_score;
	private TextView tv_student_description;
	private TextView tv_teacher_comment;
	private TextView tv_homework_content;
	private TextView tv_return_comment;
	private TextView tv_handin_status;
	private TextView tv_finish_homework_date;
	private TextView tv_allow_homework_type;
	private TextView tv_allow_homework_size;
	private TextView tv_handin_count;

	/**
	 * Set by initDatas and read again in onStart each time the activity becomes visible.
	 */
	private String role;
	private String courseName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_competitive_homework_analysis);
		initViews();
		initDatas();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A missing course name gives an empty header rather than the word null.
		String header = courseName == null ? "" : courseName;
		// The role test ignores case, so "Teacher" also matches. A role that is neither teacher
		// nor student adds no suffix.
		if ("teacher".equalsIgnoreCase(role)) {
			header += "（" + resources.getString(R.string.role_teacher) + "）";
		} else if ("student".equalsIgnoreCase(role)) {
			header += "（" + resources.getString(R.string.role_student) + "）";
		}
		// isOffLine is inherited; when it is set, the offline text is appended after the header.
		if (isOffLine) {
			tv_information.setText(header + resources.getString(R.string.common_offline));
			tv_information.setBackgroundColor(resources.getColor(R.color.red));
		} else {
			tv_information.setText(header);
			tv_information.setBackgroundColor(resources.getColor(R.color.bg_info));
		}
	}

	@Override
	public void initViews() {
		tv_information = (TextView) findViewById(R.id.tv_information);
		studentLayout = (LinearLayout) findViewById(R.id.llayout_homework_student);
		teacherLayout = (LinearLayout) findViewById(R.id.llayout_homework_teacher);
		tv_course_name = (TextView) findViewById(R.id.tv_hw_course_name);
		tv_homework_name = (TextView) findViewById(R.id.tv_hw_homework_name);
		tv_homework_description = (TextView) findViewById(R.id.tv_hw_homework_description);
		tv_homework_end_date = (TextView) findViewById(R.id.tv_hw_homework_end_date);
		tv_teacher_file = (TextView) findViewById(R.id.tv_hw_teacher_file);
		tv_student_file = (TextView) findViewById(R.id.tv_hw_student_file);
		tv_handin_score = (TextView) findViewById(R.id.tv_hw_handin_score);
		tv_student_description = (TextView) findViewById(R.id.tv_hw_student_description);
		tv_teacher_comment = (TextView) findViewById(R.id.tv_hw_teacher_comment);
		tv_homework_content = (TextView) findViewById(R.id.tv_hw_homework_content);
		tv_return_comment = (TextView) findViewById(R.id.tv_hw_return_comment);
		tv_handin_status = (TextView) findViewById(R.id.tv_hw_handin_status);
		tv_finish_homework_date = (TextView) findViewById(R.id.tv_hw_finish_homework_date);
		tv_allow_homework_type = (TextView) findViewById(R.id.tv_hw_allow_homework_type);
		tv_allow_homework_size = (TextView) findViewById(R.id.tv_hw_allow_homework_size);
		tv_handin_count = (TextView) findViewById(R.id.tv_hw_handin_count);

		// toolboxButton is an inherited field; here it becomes a back button by swapping its image
		// and click handler.
		toolboxButton = (ImageButton) findViewById(R.id.button_canvas_toolbox_switch);
		toolboxButton.setImageResource(R.drawable.click_back_toolbutton);
		toolboxButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Fills the views from the extras; the teacher form shows "handin / all", the student form
	 * every field of the student's hand-in.
	 */
	@Override
	public void initDatas() {
		// Started without extras, an empty Bundle is used, so every lookup below returns null
		// instead of failing on a null bundle.
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			bundle = new Bundle();
		}
		role = bundle.getString("role");
		courseName = bundle.getString("course_name");
		tv_course_name.setText(courseName);
		tv_homework_name.setText(bundle.getString("homework_name"));

		// Only a case-insensitive "teacher" picks the teacher form. Null, "student" or any other
		// role falls through to the student form. Exactly one of the two layouts is visible
		// afterwards.
		if ("teacher".equalsIgnoreCase(role)) {
			studentLayout.setVisibility(View.GONE);
			teacherLayout.setVisibility(View.VISIBLE);
			// The two counts are shown as given: handin_count "12" and all_count "30" give "12 /
			// 30".
			tv_handin_count.setText(bundle.getString("handin_count") + " / " + bundle.getString("all_count"));
		} else {
			teacherLayout.setVisibility(View.GONE);
			studentLayout.setVisibility(View.VISIBLE);
			tv_homework_description.setText(bundle.getString("homework_description"));
			tv_homework_end_date.setText(bundle.getString("homework_end_date"));
			tv_teacher_file.setText(bundle.getString("teacher_file"));
			tv_student_file.setText(bundle.getString("student_file"));
			tv_handin_score.setText(bundle.getString("handin_score"));
			tv_student_description.setText(bundle.getString("student_description"));
			tv_teacher_comment.setText(bundle.getString("teacher_comment"));
			// homework_content is HTML, so its markup is rendered as styled text rather than shown
			// literally.
			tv_homework_content.setText(Html.fromHtml(bundle.getString("homework_content")));
			tv_return_comment.setText(bundle.getString("return_comment"));
			tv_handin_status.setText(bundle.getString("handin_status"));
			tv_finish_homework_date.setText(bundle.getString("finish_homework_date"));
			// The allowed types arrive as a string array and are joined with ", ": {"doc", "pdf"}
			// gives "doc, pdf". A missing or empty array leaves the field empty.
			String[] allowTypes = bundle.getStringArray("allow_homework_type");
			StringBuilder types = new StringBuilder();
			if (allowTypes != null) {
				for (int i = 0; i < allowTypes.length; i++) {
					// The separator goes before every item except the first, so there is no
					// trailing comma.
					if (i > 0) {
						types.append(", ");
					}
					types.append(allowTypes[i]);
				}
			}
			tv_allow_homework_type.setText(types.toString());
			tv_allow_homework_size.setText(bundle.getString("allow_homework_size"));
		}
	}

	@Override
	public void setToolCircleItemClickListener() {
	}
}
