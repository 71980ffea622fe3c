/*
 * Displays a stored answer photo read-only, reusing the capture dialog's layout with its capture
 * and remove controls hidden. newInstance stores an entry id and a folder name. onCreateView
 * derives the photo file under the extract folder of the result attachment directory, hides the
 * editing controls through updateViews, and then shows either the photo or the text view. Both
 * close buttons only dismiss the dialog, and nothing is reported to the activity.
 */
package com.zalvibex.prova.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvibex.prova.R;
import com.zalvibex.prova.utils.FileUtils;

import java.io.File;

@SuppressLint("ValidFragment")
public class WatchPhotoFragment extends DialogFragment {

    private static final String TAG = "WatchPhotoFragment";

    private String entryId, dirName;
    private String photoName;
    private Button btn_photograph, btn_rephotograph, btn_remove, btn_ans_close;
    private Button btn_close;

    private ImageView im_photo;
    private TextView tv_photo;
    private File externalFile;
    private File directory;

    public static WatchPhotoFragment newInstance(String entryId, String dirName) {
        WatchPhotoFragment fragment = new WatchPhotoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("dirName", dirName);
        bundle.putString("entryId", entryId);
        fragment.setArguments(bundle);
        return fragment;
    }

    
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        entryId = bundle.getString("entryId");
        dirName = bundle.getString("dirName");
        photoName = "answer" + entryId + ".jpg";
        // The path is <result attach dir>/extract/<dirName>/answer<entryId>.jpg. For example,
        // entryId "3" and dirName "t1" give extract/t1/answer3.jpg.
        directory = new File(FileUtils.getResultAttachDir().getAbsolutePath() + File.separator +"extract" , dirName);
        // The folder is created even though this dialog only reads from it. An existing folder is
        // left as it is.
        directory.mkdirs();
        externalFile = new File(directory, photoName);

        View contentView = inflater.inflate(R.layout.fragment_take_photo,
                container, false);
        getDialog().getWindow().getAttributes().gravity = Gravity.CENTER;
        getDialog().setCanceledOnTouchOutside(false);

        btn_ans_close = (Button) contentView.findViewById(R.id.btn_ans_close);
        btn_photograph = (Button) contentView
                .findViewById(R.id.btn_photograph);
        btn_rephotograph = (Button) contentView
                .findViewById(R.id.btn_rephotograph);
        btn_remove = (Button) contentView
                .findViewById(R.id.btn_remove);
        tv_photo = (TextView) contentView.findViewById(R.id.tv_answer);
        im_photo = (ImageView) contentView.findViewById(R.id.im_answer);
        btn_close = (Button) contentView.findViewById(R.id.btn_close);
        // Hides every editing control and the text first, so the branch below only has to choose
        // between the image and the text.
        updateViews();
        if (externalFile.exists())
            showStoredPhoto();
        else{
            // With no file, the text view appears with whatever text the layout gives it, because
            // this class sets none. The image is taken out of the layout with GONE.
            tv_photo.setVisibility(View.VISIBLE);
            im_photo.setVisibility(View.GONE);
        }
        btn_close.setOnClickListener(new View.OnClickListener() {
         
            @Override
            public void onClick(View v) {
                // btn_close and btn_ans_close both just dismiss the dialog, allowing state loss so
                // the dismiss also goes through after the host has saved its state.
                dismissAllowingStateLoss();

            }
        });
        btn_ans_close.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
                
            }
        });

        return contentView;
    }

    /**
     * There is no attach flag here, so the file's existence alone decides whether the image or the
     * text shows.
     */
    private void updateViews() {

        im_photo.setVisibility(View.VISIBLE);
        btn_rephotograph.setVisibility(View.GONE);
        btn_remove.setVisibility(View.GONE);
        btn_photograph.setVisibility(View.GONE);
        tv_photo.setVisibility(View.GONE);

    }

    private void showStoredPhoto() {
        BitmapFactory.Options option = new BitmapFactory.Options();
        // Decodes at quarter resolution, as the capture dialog does, so a 4000x3000 photo is read
        // as 1000x750.
        option.inSampleSize = 4;
        Log.v(TAG, externalFile.getAbsolutePath());
        Bitmap bm = BitmapFactory.decodeFile(externalFile.getAbsolutePath(),
                option);
        im_photo.setImageBitmap(bm);
        // btn_close is made visible only here, so it appears only when a photo was found.
        btn_close.setVisibility(View.VISIBLE);
    }


    
    public void onResume() {
        super.onResume();
        // Sets a fixed size in pixels, applied on every resume.
        getDialog().getWindow().setLayout(550, 350);
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
