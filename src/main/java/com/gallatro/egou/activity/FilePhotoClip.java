/*
 * Lets the user rotate and crop a photo whose file path arrives in the "photo" extra, then hands
 * back the path of the cropped copy. create stops with a toast if the path is empty or cannot be
 * decoded to a bitmap. The two rotate buttons run rotate_image through dialog_waiting with 90 or
 * -90, which turns the shared bitmap field, overwrites the source file and passes a view update to
 * MyApp.invoke. photo_clip saves the crop under a new uuid name and returns it as RESULT_OK.
 */
package com.gallatro.egou.activity;

import android.content.Intent;
import android.graphics.Bitmap;

import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Str;
import com.rentenix.widget.ClipImageLayout;
import com.gallatro.egou.R;
import com.gallatro.egou.common.BaseActivity;
import com.gallatro.egou.common.MyApp;
import com.gallatro.egou.common.Pfile;

// 文件, 图片截取
@SuppressWarnings("unused")
public class FilePhotoClip extends BaseActivity
{
   private String  str_photo;
   private Bitmap  bitmap;
   private ClipImageLayout mClipImageLayout;
   
   public void create()
   {
      layout(R.layout.file_photo_clip);
      
      str_photo = intent.str("photo");
      if(Str.isEmpty(str_photo))
      {
         MyApp.toast("参数不正确");
         // All further setup sits in the else branch, so after finish nothing else is wired.
         finish();
      }
      else
      {
         bitmap = Pfile.image_bitmap(str_photo);
         if(bitmap == null)
         {
            MyApp.toast("转换为图片格式时出错了");
            finish();
         }
         else
         {
            set_text(R.id.title, Str.isEmpty(intent.str("title")) ? "图片截取" : intent.str("title"));
            onclick(R.id.btn_clip, "photo_clip");
            
            mClipImageLayout = (ClipImageLayout)findViewById(R.id.id_clipImageLayout);
            
            mClipImageLayout.set_image(bitmap);
            
            onclick(R.id.rotate_1, new PclickListener(){
               @Override
               public void     onclick()
               {
                  // The method is named by the string "rotate_image" and gets 90 as its argument;
                  // rotate_2 passes -90 to turn the other way.
                  dialog_waiting(context, "rotate_image", "正在执行中..", 90);
               }
            });
            
            onclick(R.id.rotate_2, new PclickListener(){
               @Override
               public void     onclick()
               {
                  dialog_waiting(context, "rotate_image", "正在执行中..", -90);
               }
            });
         }
      }
   }
   
   public void    rotate_image(int angle)
   {
      // Replaces the field so turns add up: two presses of 90 give 180 from the loaded image, and
      // each turn also overwrites the file at str_photo.
      bitmap = Pfile.image_rotate(bitmap, angle);
      Pfile.image_save(bitmap, str_photo);
      
      // The view update is wrapped in a Prunnable and handed to MyApp.invoke rather than run here.
      MyApp.invoke(new Prunnable(){
         @Override
         public void run()
         {
            mClipImageLayout.set_image(bitmap);
         }
      });
   }
   
   public void    photo_clip()
   {
      // This local shadows the field, so the rotated image kept in the field is left as it is.
      Bitmap bitmap = mClipImageLayout.clip();
      
      if(bitmap == null)
      {
         MyApp.toast("图片截取时出错了");
         finish();
      }
      else
      {
         String path = Pfile.upload + Str.uuid() + ".jpg";
               // The returned path replaces the planned one; null means the save failed and is
               // checked next.
               path = Pfile.image_save(bitmap, path);

         if(path == null)
         {
            MyApp.toast("截取图片保存时出错了");
            finish();
         }
         else
         {
            // The result uses the same "photo" key as the input extra.
            Intent ret = new Intent();
            ret.putExtra("photo", path);
            setResult(RESULT_OK, ret);
            finish();
         }
      }
   }
   
}
