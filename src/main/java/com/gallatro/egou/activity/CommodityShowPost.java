/*
 * Lets the user write text, attach one picture from an image picker or the camera, and post both
 * to the intent's create_showbill url. local_path is the shared state: the dialog choice and
 * onactivityresult set it, and show_select_btn clears it. submit_post sends nothing unless
 * local_path names an existing file. The upload runs on a Pthread and its reply is handled on the
 * UI handler. A code of 0 ends the screen with a positive result; any other code shows the
 * server's msg.
 */
package com.gallatro.egou.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Toast;

import com.rentenix.Json;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.rentenix.StringArray;
import com.umeng.analytics.MobclickAgent;
import com.gallatro.egou.R;
import com.gallatro.egou.common.BaseActivity;
import com.gallatro.egou.common.MyApp;
import com.gallatro.egou.common.Pfile;

import java.io.File;

//晒单
public class CommodityShowPost extends BaseActivity {
    static final String CURR_TITLE = "晒单";
    /**
     * These request codes are passed to startActivityForResult and matched in onactivityresult to
     * tell a picked image from a camera shot.
     */
    static final int UPLOAD_FILE_FOR_PHOTOS = 1; // 图片上传
    static final int UPLOAD_FILE_FOR_CAMERA = 2; // 摄像上传

    boolean is_get_codeing = false;

    ImageView select_img;
    String local_path="";//点击系统按钮选择的图片

    String url;//提交晒单url

    @Override
    public void create() {
        layout(R.layout.commodity_show_post);

        set_text(R.id.back_text,"返回");//返回
        set_text(R.id.title, CURR_TITLE);
        show(R.id.action);
        set_text(R.id.action_title, "发布");

        url=intent.str("create_showbill");

        select_img = image_view(R.id.img);

        onclick(R.id.btn_select_photo, "select_photo");//选择图片
        onclick(R.id.btn_close, "show_select_btn");//删除
        onclick(R.id.action, "submit_post");//右上角"发布"
    }
    //选择还是拍照
    public void select_photo() {
        dialog_item(StringArray.from_str("从手机中获取\n拍照"));
    }
    /**
     * Clearing local_path makes submit_post refuse to post until a new picture is chosen, and the
     * select button takes the preview's place again.
     */
    public void show_select_btn() {
        local_path = "";
        show(R.id.btn_select_photo);
        hide(R.id.layout_image);
    }
    @Override
    public void dialog_item_onclick(int dialog_id, int position, Json json) {
        MyApp.log("选图片或照片");
        dialog_hide();
        // Position 0 is the first dialog item and opens an image picker. Position 1 is the second
        // item and starts the camera.
        if (position == 0) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, UPLOAD_FILE_FOR_PHOTOS);
        } else if (position == 1) {
            // The camera is told to write to a new uuid-named file under Pfile.upload. This path
            // is stored in local_path before launch, so onactivityresult knows where to look. Any
            // file already at that path is deleted first, so a later isFile check means a new shot
            // was written.
            local_path = Pfile.upload + "camera_" + Str.uuid() + ".jpg";

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            File file_pic = new File(local_path);
            if (file_pic.exists())
                file_pic.delete();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file_pic));
            startActivityForResult(intent, UPLOAD_FILE_FOR_CAMERA);
        }

    }
    @Override
    public void onactivityresult(int request_code, Intent data) {
        if (request_code == UPLOAD_FILE_FOR_PHOTOS) {
            Uri uri = data.getData();
            String[] proj = { MediaStore.Images.Media.DATA };
            // The picked content Uri is turned into a file path through its DATA column, read from
            // the first row; with no such column, row or path the Uri's own path is taken.
            Cursor actualimagecursor = this.managedQuery(uri, proj, null, null,
                    null);
            int actual_image_column_index = actualimagecursor
                    .getColumnIndex(MediaStore.Images.Media.DATA);
            local_path = actual_image_column_index >= 0 && actualimagecursor.moveToFirst() ? actualimagecursor
                    .getString(actual_image_column_index) : null;
            if (local_path == null) local_path = uri.getPath();

            hide(R.id.btn_select_photo);
            show(R.id.layout_image);
            Pfile.image_show(select_img, local_path);
        } else if (request_code == UPLOAD_FILE_FOR_CAMERA) {

            // If no file was written, the preview stays unchanged. local_path still names the
            // missing file, and submit_post's existence check rejects it.
            File file = new File(local_path);
            if (file.isFile()) {
                String model = android.os.Build.MODEL;
                // The first two characters of the device model decide whether the photo is turned
                // 90 degrees. The rotated bitmap is saved to local_path, so the preview and the
                // later upload use the same image.
                String prefix = model.substring(0, 2);
                Bitmap LoadedImage = Pfile.image_bitmap(local_path);

                // 部分机型拍出的照片需要旋转90度
                if (prefix.equals("SC") || prefix.equals("LT")
                        || model.equals("LT26i") || prefix.equals("GT")
                        || model.equals("GT-S7898")) {
                    LoadedImage = Pfile.image_rotate(LoadedImage, 90);
                    Pfile.image_save(LoadedImage, local_path);
                }
                hide(R.id.btn_select_photo);
                show(R.id.layout_image);
                Pfile.image_show(select_img, LoadedImage);
            }
        }
    }
    //发布晒单
    public void submit_post() {
        // Both checks run before any dialog or thread is started. Blank text after trimming, or a
        // local_path naming no file, stops the post with a toast.
        String content = get_text(R.id.et_body).trim();
        if (content.length() == 0) {
            MyApp.toast("亲！随便说点什么吧！");
            return ;
        }
        if (!Pfile.file_exists(local_path)) {
            MyApp.toast("请选择或者拍摄一张奖品图片！");
            return ;
        }
        dialog_loading("正在提交中..",false);
        new Pthread(content) {
            @Override
            public void run() {
                // The picture is first passed to Pfile.WriteFileEx with 1200 and 1200 as
                // arguments. If that returns an empty path, the original file is uploaded instead.
                String its_file = Pfile.WriteFileEx(context, local_path,
                        1200, 1200, 0, true);
                if (Str.isEmpty(its_file))
                    its_file = local_path;
                // The text arrives as the Pthread's params[0]. The request uses a 60000 ms
                // timeout, and the raw reply string is handed on to the UI thread.
                String back=MyApp.http(url,
                        Json.parse("content:"+params[0],"file_update#image:"+its_file),
                        60000,false,true);

                MyApp.ui_handler.post(new Prunnable(back) {
                    @Override
                    public void run() {
                        dialog_hide();
                        // Concatenating with an empty string turns a null reply into the text null
                        // before parsing. Only a code of 0 counts as success; a missing msg falls
                        // back to the default failure text.
                        Json json=Json.parse(""+params[0]);
                        if (json.num("code") == 0) {
                            MyApp.toast("晒单成功");
                            start_activity_set_result(true, null);
                        } else {
                            String error_msg = json.str( "msg", "晒单失败！");
                            MyApp.toast(error_msg,Toast.LENGTH_LONG);
                        }
                    }
                });
            }
        };

    }
    //umeng
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(CURR_TITLE);
        MobclickAgent.onResume(this);
    }

    //umeng
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(CURR_TITLE);
        MobclickAgent.onPause(this);
    }
}
