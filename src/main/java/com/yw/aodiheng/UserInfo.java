/*
 * Shows and edits the logged-in user's profile: head photo, user name, contact, phone, email and
 * address. onCreate sends a GetUserInfo request and loads the selected user's local copy from
 * UserStore into userModel. When the server answers, onResponse copies the reply into that model,
 * saves it back and redraws the screen. Each text field opens an EditDialog, and a non-empty,
 * changed value is sent with UpdateUserInfo; it reaches the view and UserStore only after the
 * server returns Code 1. The photo path runs from camera or gallery to a 128×128 crop, then to a
 * hex-encoded PNG upload.
 */
package com.yw.aodiheng;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.yw.db.UserStore;
import com.yw.model.TripRecord;
import com.galletro.utils.DisplayListener;
import com.galletro.utils.HttpRequest;
import com.galletro.utils.ImageUtils;
import com.galletro.utils.PrefsManager;
import com.yw.views.EditDialog;
import com.yw.views.MessageDialog;
import com.yw.views.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends BaseActivity implements View.OnClickListener, HttpRequest.ResponseListener {

    /**
     * These request codes tag each HttpRequest so the shared onResponse can tell the replies
     * apart. The activity-result codes for camera, gallery and crop are the literals 0, 1 and 2,
     * not these fields.
     */
    private final int getInfoRequest = 0, uploadPhotoRequest = 1, updateInfoRequest = 2;
    private final int textInputType = 0, numberInputType = 1, emailInputType = 2;
    private Activity activity;
    private UserStore userDatabase;
    /**
     * Holds the user's profile fields; showUserInfo(true) loads it from UserStore, and the
     * response handlers then change it in place.
     */
    private TripRecord userModel;
    private ImageView headView;
    private TextView nameView, contactsView, phoneView, emailView, addressView;
    /**
     * photoName is the camera shot's file name in the external storage root and survives
     * recreation through the saved-instance bundle. photoHex is the cropped photo as hex text
     * waiting for upload, and it is cleared after a successful upload.
     */
    private String photoName, photoHex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.user_info);
            // The camera app can run long enough for this screen to be destroyed, and restoring
            // photoName lets onActivityResult still find the captured file.
            if (savedInstanceState != null) {
                photoName = savedInstanceState.getString("photoName");
            }
            App.getInstance().addActivity(this);

            activity = this;
            userDatabase = new UserStore();
            findViewById(R.id.btn_left).setOnClickListener(this);
            findViewById(R.id.btn_right).setOnClickListener(this);
            findViewById(R.id.rl_contacts).setOnClickListener(this);
            findViewById(R.id.rl_phone_no).setOnClickListener(this);
            findViewById(R.id.rl_email).setOnClickListener(this);
            findViewById(R.id.rl_address).setOnClickListener(this);

            headView = (ImageView) findViewById(R.id.iv_head);
            headView.setOnClickListener(this);
            nameView = (TextView) findViewById(R.id.tv_name);
            nameView.setOnClickListener(this);
            contactsView = (TextView) findViewById(R.id.tv_contacts);
            phoneView = (TextView) findViewById(R.id.tv_phone_no);
            emailView = (TextView) findViewById(R.id.tv_email);
            addressView = (TextView) findViewById(R.id.tv_address);

            // The reply handler writes into userModel, which showUserInfo(true) on the next line
            // loads from UserStore.
            requestUserInfo();
            showUserInfo(true);
            applyTitleTheme();
    }

    private void applyTitleTheme() {
        // 顶部
        this.findViewById(R.id.rl_title).setBackgroundResource(
                App.getInstance().getStyle().getTitleBackground());
        this.findViewById(R.id.top_line).setBackgroundResource(
                App.getInstance().getStyle().getTopLineBackground());
    }

    /**
     * With updateModel true, the model is reloaded from UserStore for the id in "SelectUserID".
     * With false, the in-memory model that was just filled from the server is only redrawn. The
     * head image is loaded by URL through the image loader.
     */
    private void showUserInfo(boolean updateModel) {
        if (updateModel) {
            userModel = userDatabase.getUser(PrefsManager.getInstance().getInt("SelectUserID"));
        }
        ImageLoader.getInstance().displayImage(userModel.getHeadImg(), headView, new DisplayListener());
        nameView.setText(userModel.getUserName());
        contactsView.setText(userModel.getFirstName());
        phoneView.setText(userModel.getCellPhone());
        emailView.setText(userModel.getPrimaryEmail());
        addressView.setText(userModel.getAddress());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finishWithTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
            // Each field case opens a dialog prefilled with the current value. The callback
            // ignores empty input, and updateField drops a value equal to the old one.
            case R.id.tv_name: {
                EditDialog dialog = new EditDialog(activity, R.string.user_name, InputType.TYPE_CLASS_TEXT);
                dialog.setContent(userModel.getUserName());
                dialog.setOnETClickListener(new EditDialog.ETClickListener() {
                    @Override
                    public void onETClick(String content) {
                        if (!TextUtils.isEmpty(content)) {
                            updateField(R.string.user_name, content, userModel.getUserName());
                        }
                    }
                });
                dialog.show();
                // Caps the user name at 20 characters.
                dialog.inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
            }
            break;
            case R.id.rl_contacts: {
                EditDialog dialog = new EditDialog(activity, R.string.Contacts, InputType.TYPE_CLASS_TEXT);
                dialog.setContent(userModel.getFirstName());
                dialog.setOnETClickListener(new EditDialog.ETClickListener() {
                    @Override
                    public void onETClick(String content) {
                        if (!TextUtils.isEmpty(content)) {
                            updateField(R.string.Contacts, content, userModel.getFirstName());
                        }
                    }
                });
                dialog.show();
            }
            break;
            case R.id.rl_phone_no: {
                EditDialog dialog = new EditDialog(activity, R.string.PhoneNumber, InputType.TYPE_CLASS_PHONE);
                dialog.setContent(userModel.getCellPhone());
                dialog.setOnETClickListener(new EditDialog.ETClickListener() {
                    @Override
                    public void onETClick(String content) {
                        if (!TextUtils.isEmpty(content)) {
                            updateField(R.string.PhoneNumber, content, userModel.getCellPhone());
                        }
                    }
                });
                dialog.show();
            }
            break;
            case R.id.rl_email: {
                EditDialog dialog = new EditDialog(activity, R.string.email, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                dialog.setContent(userModel.getPrimaryEmail());
                dialog.setOnETClickListener(new EditDialog.ETClickListener() {
                    @Override
                    public void onETClick(String content) {
                        if (!TextUtils.isEmpty(content)) {
                            updateField(R.string.email, content, userModel.getPrimaryEmail());
                        }
                    }
                });
                dialog.show();
            }
            break;
            case R.id.rl_address: {
                EditDialog dialog = new EditDialog(activity, R.string.address, InputType.TYPE_CLASS_TEXT);
                dialog.setContent(userModel.getAddress());
                dialog.setOnETClickListener(new EditDialog.ETClickListener() {
                    @Override
                    public void onETClick(String content) {
                        if (!TextUtils.isEmpty(content)) {
                            updateField(R.string.address, content, userModel.getAddress());
                        }
                    }
                });
                dialog.show();
            }
            break;
            // The left button takes a new photo with the camera and the right button picks one
            // from the gallery; their results return to onActivityResult with request codes 0 and
            // 1.
            case R.id.iv_head: {
                final MessageDialog dialog = new MessageDialog(activity, R.string.user_photo_choose, true);
                dialog.leftButton.setText(R.string.user_photo_camera);
                dialog.rightButton.setText(R.string.user_photo_gallery);
                dialog.leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                        // The current millisecond count plus ".jpg" gives each shot its own file
                        // name in the external storage root, and the camera writes there through
                        // EXTRA_OUTPUT.
                        photoName = System.currentTimeMillis() + ".jpg";
                        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), photoName)));
                        startActivityForResult(camera, 0);
                    }
                });
                dialog.rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
                    }
                });
                dialog.show();
            }
            break;
        }
    }

    private void requestUserInfo() {
        // Sends the stored login name, password and login mode; the reply arrives in onResponse
        // under getInfoRequest.
        HttpRequest request = new HttpRequest(activity, getInfoRequest, false, "GetUserInfo");
        HashMap<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("loginName", PrefsManager.getInstance().getString("LoginName"));
        paraMap.put("password", PrefsManager.getInstance().getString("LoginPwd"));
        paraMap.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
        request.setResponseListener(this);
        request.execute(paraMap);
    }

    private void uploadHeadPhoto() {
        // Sends photoHex, which handleCropResult fills just before calling this; the reply is
        // handled in onResponse under uploadPhotoRequest.
        HttpRequest request = new HttpRequest(activity, uploadPhotoRequest, true, "UpdateUserHeadPhoto");
        HashMap<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("loginName", PrefsManager.getInstance().getString("LoginName"));
        paraMap.put("password", PrefsManager.getInstance().getString("LoginPwd"));
        paraMap.put("photo", photoHex);
        request.setResponseListener(this);
        request.execute(paraMap);
    }

    /**
     * The server call always carries all five profile fields: the edited field takes the new value
     * and the rest come from userModel, so one edit does not blank the others. For example,
     * changing the phone sends cellPhone with the new value and sends userName, contact,
     * primaryEmail and address1 unchanged.
     */
    private void updateField(final int fieldId, final String value, String oriValue) {
        // An unchanged value sends nothing. value is never null here because callers pass only
        // non-empty dialog text.
        if (!value.equals(oriValue)) {
            HttpRequest request = new HttpRequest(activity, updateInfoRequest, true, "UpdateUserInfo");
            HashMap<String, Object> paraMap = new HashMap<String, Object>();
            paraMap.put("loginName", PrefsManager.getInstance().getString("LoginName"));
            paraMap.put("password", PrefsManager.getInstance().getString("LoginPwd"));
            paraMap.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
            paraMap.put("userName", fieldId == R.string.user_name ? value : userModel.getUserName());
            paraMap.put("contact", fieldId == R.string.Contacts ? value : userModel.getFirstName());
            paraMap.put("cellPhone", fieldId == R.string.PhoneNumber ? value : userModel.getCellPhone());
            paraMap.put("primaryEmail", fieldId == R.string.email ? value : userModel.getPrimaryEmail());
            paraMap.put("address1", fieldId == R.string.address ? value : userModel.getAddress());
            // This request has its own listener, so its reply never reaches the class-level
            // onResponse.
            request.setResponseListener(new HttpRequest.ResponseListener() {
                @Override
                public void onResponse(String api, int requestCode, String result) {
                    try {
                        JSONObject body = new JSONObject(result);
                        if (requestCode == updateInfoRequest) {
                            if (body.getInt("Code") == 1) {
                                // Only the edited field goes into the ContentValues, under the
                                // store's column name (for example "CellPhone" for the phone), so
                                // only that column is passed to updateUserRow.
                                ContentValues values = new ContentValues();
                                if (fieldId == R.string.user_name) {
                                    values.put("UserName", value);
                                    userModel.setUserName(value);
                                    nameView.setText(userModel.getUserName());
                                }
                                if (fieldId == R.string.Contacts) {
                                    values.put("FirstName", value);
                                    userModel.setFirstName(value);
                                    contactsView.setText(userModel.getFirstName());
                                }
                                if (fieldId == R.string.PhoneNumber) {
                                    values.put("CellPhone", value);
                                    userModel.setCellPhone(value);
                                    phoneView.setText(userModel.getCellPhone());
                                }
                                if (fieldId == R.string.email) {
                                    values.put("PrimaryEmail", value);
                                    userModel.setPrimaryEmail(value);
                                    emailView.setText(userModel.getPrimaryEmail());
                                }
                                if (fieldId == R.string.address) {
                                    values.put("Address", value);
                                    userModel.setAddress(value);
                                    addressView.setText(userModel.getAddress());
                                }
                                // Local storage is updated only after the server confirms with
                                // Code 1; on any other code the model and view keep the old value.
                                new UserStore().updateUserRow(userModel.getUserId(), values);
                            } else {
                                ToastUtil.makeText(R.string.alter_fail).show();
                            }
                        }
                    } catch (JSONException e) {
                        // A reply that is not valid JSON or lacks "Code" is only logged, and the
                        // old value stays on screen.
                        e.printStackTrace();
                    }
                }
            });
            request.execute(paraMap);
        }
    }

    @Override
    public void onResponse(String api, int requestCode, String result) {
        try {
            JSONObject body = new JSONObject(result);
            if (requestCode == getInfoRequest) {
                // Code 1 means success, and each field is then copied from the reply into
                // userModel. A missing key throws JSONException and stops the copy partway, with
                // nothing saved or redrawn.
                if (body.getInt("Code") == 1) {
                    userModel.setUserId(body.getInt("UserID"));
                    userModel.setUserName(body.getString("UserName"));
                    userModel.setLoginName(body.getString("LoginName"));
                    userModel.setHeadImg(body.getString("HeadImg"));
                    userModel.setFirstName(body.getString("FirstName"));
                    userModel.setCellPhone(body.getString("CellPhone"));
                    userModel.setPrimaryEmail(body.getString("PrimaryEmail"));
                    userModel.setAddress(body.getString("Address1"));
                    userModel.setIsSOS(body.getString("IsSOS"));
                    userModel.setIsVibrate(body.getString("IsVibrate"));
                    userModel.setIsOffLine(body.getString("IsOffLine"));
                    userModel.setIsLowbat(body.getString("IsLowbat"));
                    userModel.setIsPowerOff(body.getString("IsPowerOff"));
                    userModel.setIsEnter(body.getString("IsEnter"));
                    userModel.setIsExit(body.getString("IsExit"));
                    userModel.setIsExpired(body.getString("IsExpired"));
                    userModel.setIsOpen(body.getString("IsOpen"));
                    userModel.setIsSound(body.getString("IsSound"));
                    userModel.setIsShake(body.getString("IsShake"));
                    // The notification switches are mirrored into preferences as booleans, true
                    // only for the exact string "1".
                    PrefsManager.getInstance().putBoolean("IsNoti", userModel.getIsOpen().equals("1") ? true : false);
                    PrefsManager.getInstance().putBoolean("IsNotiSound", userModel.getIsSound().equals("1") ? true : false);
                    PrefsManager.getInstance().putBoolean("IsNotiVibrate", userModel.getIsShake().equals("1") ? true : false);
                    // The merged model is saved under the selected user id, and the view is then
                    // redrawn from memory without reloading from UserStore.
                    userDatabase.update(PrefsManager.getInstance().getInt("SelectUserID"), userModel);
                    showUserInfo(false);
                } else {
                    ToastUtil.makeText(R.string.get_user_info_fail).show();
                }
            } else if (requestCode == uploadPhotoRequest) {
                if (body.getInt("Code") == 1) {
                    // The old image URL is evicted from the loader's memory and disc caches before
                    // the returned PhotoUrl replaces it, so a reused URL is not served from cache.
                    // The view already shows the cropped bitmap set in handleCropResult.
                    MemoryCacheUtil.removeFromCache(userModel.getHeadImg(), ImageLoader.getInstance().getMemoryCache());
                    DiscCacheUtil.removeFromCache(userModel.getHeadImg(), ImageLoader.getInstance().getDiscCache());
                    userModel.setHeadImg(body.getString("PhotoUrl"));
                    photoHex = "";
                } else {
                    ToastUtil.makeText(R.string.alter_fail).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 裁剪
    public void cropImage(Uri uri) {
        // Asks a crop activity for a square 1:1 crop scaled to 128×128. Because return-data is
        // true, the crop comes back inline as a bitmap under "data", with request code 2.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 128);
        intent.putExtra("outputY", 128);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 2);
    }

    private void handleCropResult(Intent picdata) {
        // Without extras, nothing is shown or uploaded.
        Bundle extras = picdata.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            headView.setImageBitmap(photo);
            // The bitmap becomes PNG bytes and then hex text with two characters per byte (byte 10
            // becomes "0a"), so the upload string is twice the PNG's byte count.
            photoHex = bytesToHex(bitmapToPng(photo));
            uploadHeadPhoto();
        }
    }

    public byte[] bitmapToPng(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 50 does not change the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 50, baos);
        return baos.toByteArray();
    }

    /**
     * Returns null, not an empty string, for null or empty input.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder("");
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF maps signed bytes to 0–255, so -1 becomes 255 and prints as "ff"
            // instead of "ffffffff".
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Values below 16 give one hex digit (5 gives "5"), so a leading 0 is added to keep
            // two digits per byte.
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
        }
        return sb.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent picdata) {
        // Code 0 is the camera: ImageUtils processes the file named by photoName, and the file
        // goes to cropping if it exists. Only resultCode is checked, because with EXTRA_OUTPUT the
        // camera may return a null Intent.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            ImageUtils.processAndSaveImage(photoName);
            File f = new File(Environment.getExternalStorageDirectory() + "/" + photoName);
            if (f.exists()) {
                cropImage(Uri.fromFile(f));
            }
        }
        // The gallery (1) and crop (2) results need the returned Intent, and a null Intent is
        // ignored.
        if (picdata != null) {
            if (requestCode == 1) {
                cropImage(picdata.getData());
            } else if (requestCode == 2) {
                handleCropResult(picdata);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the camera file name across recreation, and onCreate reads it back.
        outState.putString("photoName", photoName);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes only the key-down half of a back press, closing with the same slide-right
        // animation as the left title button.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finishWithTransition(R.anim.push_right_in, R.anim.push_right_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
