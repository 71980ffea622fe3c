/*
 * Lets the user photograph an answer with the camera app, view it and delete it, and reports each
 * change of attachment state to the host activity. newInstance stores a test id, an entry id and
 * an attach flag, and onCreateView derives the photo file from them, inflates the layout and wires
 * the buttons. A capture starts in takePhoto and comes back through onActivityResult, which shows
 * the photo and sets the flag to 1. Removal deletes the file and sets the flag to 0. updateViews
 * switches the controls between these two states, and the host is told the new flag after each
 * change.
 */
package com.zalvibex.prova.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvibex.prova.R;
import com.zalvibex.prova.utils.FileUtils;

import java.io.File;

@SuppressLint("ValidFragment")
public class TakePhotoFragment extends DialogFragment {
    private static final String TAG = "TakePhotoFragment";

    private String testId, entryId;
    private String photoName;
    /**
     * A value of 1 means a photo is stored for this entry. Any other value is treated as no photo.
     */
    private int hasAttach;
    private Button btn_photograph, btn_rephotograph, btn_remove, btn_send_out;

    private ImageView im_photo;
    private TextView tv_photo;
    private File externalFile;
    private File directory;

    /**
     * The host activity, cast in onAttach. It receives the new flag after a capture or a removal.
     */
    private OnAttachChangedListener callBack;

    public interface OnAttachChangedListener {
        void OnAttachChanged(int hasAttach);
    }

    public static TakePhotoFragment newInstance(String testId, String entryId,
            int hasAttach) {
        TakePhotoFragment fragment = new TakePhotoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("testId", testId);
        bundle.putString("entryId", entryId);
        bundle.putInt("hasAttach", hasAttach);
        fragment.setArguments(bundle);
        return fragment;
    }
    

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callBack = (OnAttachChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnAttachChangedListener");
        }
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
        testId = bundle.getString("testId");
        entryId = bundle.getString("entryId");
        hasAttach = bundle.getInt("hasAttach");
        // The name depends only on the entry id, and the folder is named after the test id. For
        // example, entryId "7" gives answer7.jpg, so a retake overwrites the same file.
        photoName = "answer" + entryId + ".jpg";
        directory = new File(FileUtils.getCacheAttachDir(), testId);
        // Creates the folder before the camera app is asked to write into it. If the folder
        // already exists, mkdirs returns false and that result is ignored.
        directory.mkdirs();
        externalFile = new File(directory, photoName);

        View contentView = inflater.inflate(R.layout.fragment_take_photo,
                container, false);
        getDialog().getWindow().getAttributes().gravity = Gravity.CENTER;
        getDialog().setCanceledOnTouchOutside(false);

        btn_remove = (Button) contentView.findViewById(R.id.btn_remove);
        btn_photograph = (Button) contentView
                .findViewById(R.id.btn_photograph);
        btn_rephotograph = (Button) contentView
                .findViewById(R.id.btn_rephotograph);
        btn_send_out = (Button) contentView
                .findViewById(R.id.btn_ans_close);
        tv_photo = (TextView) contentView.findViewById(R.id.tv_answer);
        im_photo = (ImageView) contentView.findViewById(R.id.im_answer);
        // The controls are first set from the flag that was passed in. The bitmap is loaded only
        // when that flag says a photo was stored.
        updateViews();
        if (hasAttach == 1)
            showStoredPhoto();
        btn_send_out.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only closes the dialog, since the attachment state was already reported when it
                // changed.
                dismissAllowingStateLoss();
            }
        });
        btn_photograph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        btn_rephotograph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        btn_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal works only while external storage is mounted. Otherwise a toast is shown
                // and nothing changes.
                if(FileUtils.isSdCardMounted()){
                    im_photo.destroyDrawingCache();
                    im_photo.setVisibility(View.INVISIBLE);
                    hasAttach = 0;
                    updateViews();
                    // The listener is told 0 after the delete call, whatever that call returns.
                    externalFile.delete();
                    callBack.OnAttachChanged(hasAttach);
                    // updateViews does not manage this button, so it has to be hidden here.
                    btn_remove.setVisibility(View.INVISIBLE);
                }else{
                    Toast.makeText(getActivity(), 
                            getResources().getString(R.string.common_sdcard_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return contentView;
    }

    /**
     * With a photo, the image, retake and close buttons show. Without one, the "not taken" text
     * and the take button show. btn_remove is left to showStoredPhoto and the remove handler.
     */
    private void updateViews() {
        if (hasAttach == 1) {
            im_photo.setVisibility(View.VISIBLE);
            btn_rephotograph.setVisibility(View.VISIBLE);
            btn_send_out.setVisibility(View.VISIBLE);
            btn_photograph.setVisibility(View.INVISIBLE);
            tv_photo.setVisibility(View.INVISIBLE);
        } else {
            im_photo.setVisibility(View.INVISIBLE);
            btn_rephotograph.setVisibility(View.INVISIBLE);
            btn_send_out.setVisibility(View.INVISIBLE);
            tv_photo.setText(getResources().getString(R.string.have_not_take));
            tv_photo.setVisibility(View.VISIBLE);
            btn_photograph.setVisibility(View.VISIBLE);
        }
    }

    private void showStoredPhoto() {
        if(FileUtils.isSdCardMounted()){
            BitmapFactory.Options option = new BitmapFactory.Options();
            // Decodes at a quarter of the width and height. For example, a 4000x3000 photo becomes
            // a 1000x750 bitmap, one sixteenth of the pixels.
            option.inSampleSize = 4;
            Bitmap bm = BitmapFactory.decodeFile(externalFile.getAbsolutePath(),
                    option);
            im_photo.setImageBitmap(bm);
            // The remove button becomes visible only after a stored photo has been shown.
            btn_remove.setVisibility(View.VISIBLE);
        }else{
            Toast.makeText(getActivity(), getResources().getString(R.string.common_sdcard_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void takePhoto() {
        if(FileUtils.isSdCardMounted()){
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Log.v(TAG, "photoName" + externalFile.getAbsolutePath());
            // The camera app writes the full-size image straight to externalFile, so
            // onActivityResult reads the photo from disk rather than from the returned intent.
            Uri imageUri = Uri.fromFile(externalFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // Request code 1 is the value that onActivityResult matches.
            startActivityForResult(intent, 1);
        }else{
            Toast.makeText(getActivity(), getResources().getString(R.string.common_sdcard_error), Toast.LENGTH_SHORT).show();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Success is judged by whether the file exists, not by resultCode, so a file left over
        // from an earlier capture also counts as a photo.
        if (requestCode == 1 && externalFile.exists()) {
            im_photo.setVisibility(View.VISIBLE);
            showStoredPhoto();
            hasAttach = 1;
            updateViews();
            callBack.OnAttachChanged(hasAttach);
        }
    }

    public void onResume() {
        super.onResume();
        // Sets a fixed size in pixels, applied every time the dialog resumes.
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
