/*
 * A profile screen that edits the signed-in user's record, UserInfo.MINE, in place: the nickname
 * dialog, the gender sheet, the birthday picker, the city picker and the avatar upload each write
 * straight into that shared object, and the commit button sends it to the server. A new avatar
 * takes the path pick or capture (requests 101/100), then crop (102), then a token fetch, then an
 * OSS upload that stores the object key as the avatar. The "setting" argument chooses between
 * settings mode, which fixes the gender and posts a UserInfoEvent after saving, and registration
 * mode, which binds the user after saving and then dispatches AUTH_FINISH. The disposable and
 * uploadTask fields hold the one running request and upload, so that a cancelled dialog or
 * onDestroyView can stop them.
 */
package com.calnotix.accounting.auth;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.bigkoo.pickerview.TimePickerView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.calnotix.accounting.R;
import com.calnotix.accounting.bean.AliyunToken;
import com.calnotix.accounting.bean.IntentExtra;
import com.calnotix.accounting.bean.RespInfo;
import com.calnotix.accounting.http.DataService;
import com.calnotix.accounting.ui.SelectCityActivity;
import com.calnotix.callkit.base.BaseFragment;
import com.calnotix.callkit.bean.event.UserInfoEvent;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.core.EventBus;
import com.calnotix.callkit.http.ResponseObserver;
import com.calnotix.callkit.http.ResultCode;
import com.calnotix.callkit.sdk.ResultObserver;
import com.calnotix.callkit.sdk.SdkHelper;
import com.calnotix.callkit.util.CryptoUtil;
import com.calnotix.callkit.util.ImageUtil;
import com.calnotix.callkit.util.TimeUtils;
import com.calnotix.callkit.util.ToastUtils;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Create it through newInstance so that the "setting" argument is present; without arguments it
 * runs in registration mode.
 */
public class ProfileFragment extends BaseFragment {

    /**
     * Built on the thread that creates the fragment, so the OSS callbacks can post their toast and
     * dialog work back to that thread.
     */
    private Handler handler = new Handler();

    /**
     * Created on first use in showNicknameDialog and then reused for every later edit.
     */
    private Dialog nicknameDialog;
    private TextView nicknameView;
    private TextView birthdayView;
    private TextView areaView;
    private TextView genderView;

    /**
     * True for settings mode, false for registration mode; read from the arguments in
     * onViewCreated.
     */
    private boolean settingMode;
    private SimpleDraweeView avatarView;
    /**
     * Path of the most recent file from makeImagePath: first the camera target, then the crop
     * output, which uploadImage previews and uploadAvatar sends.
     */
    private String imagePath;
    /**
     * The one pending RxJava request, whether the token fetch, the profile update or the user
     * bind; each new request overwrites it, and a cancelled dialog or onDestroyView disposes it.
     */
    private Disposable disposable;
    /**
     * The running OSS put; cleared by the upload callbacks and cancelled by the progress dialog or
     * onDestroyView.
     */
    private OSSAsyncTask uploadTask;
    private View hintView;
    /**
     * Progress dialog of the avatar upload, set to null once an upload callback dismisses it.
     */
    private ProgressDialog progressDialog;


    /**
     * Stores the mode under the "setting" key, which onViewCreated reads back.
     */
    public static ProfileFragment newInstance(boolean setting) {
        Bundle b = new Bundle();
        b.putBoolean("setting", setting);
        ProfileFragment f = new ProfileFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no arguments, settingMode keeps its default of false, so the screen behaves as
        // registration.
        Bundle args = getArguments();
        if (args != null) {
            settingMode = args.getBoolean("setting");
        }

        hintView = view.findViewById(R.id.hint);

        genderView = view.findViewById(R.id.gender);
        // Gender can only be picked during registration, and there the completeness hint is
        // hidden; in settings mode the stored gender is shown read-only, with its drawables
        // removed and no click listener.
        if (!settingMode) {
            view.findViewById(R.id.change_gender).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGenderOptions();
                }
            });
            hintView.setVisibility(View.GONE);
        } else {
            // Only gender 1 gets the first label; any other value, 0 included, shows the second.
            genderView.setText(UserInfo.MINE.gender == 1 ? "男" : "女");
            genderView.setCompoundDrawables(null, null, null, null);
            updateHintVisibility();
        }

        view.findViewById(R.id.change_avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarOptions();
            }
        });

        nicknameView = view.findViewById(R.id.nickname);
        view.findViewById(R.id.change_nickname).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNicknameDialog();
            }
        });
        nicknameView.setText(UserInfo.MINE.nickname);

        // Checks run in order (gender still 0, then an empty nickname, then an empty avatar), and
        // the first failure shows a toast and stops the submit.
        view.findViewById(R.id.commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserInfo.MINE.gender == 0) {
                    ToastUtils.showToast(getContext(), "请设置性别", Toast.LENGTH_SHORT);
                } else if (TextUtils.isEmpty(UserInfo.MINE.nickname)) {
                    ToastUtils.showToast(getContext(), R.string.nickname_empty, Toast.LENGTH_SHORT);
                } else if (TextUtils.isEmpty(UserInfo.MINE.avatar)) {
                    ToastUtils.showToast(getContext(), "请设置图像", Toast.LENGTH_SHORT);
                } else {
                    submitProfile();
                }
            }
        });

        avatarView = view.findViewById(R.id.avatar);
        view.findViewById(R.id.change_birth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBirthdayPicker();
            }
        });
        birthdayView = view.findViewById(R.id.birthday);
        showBirthday(UserInfo.MINE.birthday);

        view.findViewById(R.id.change_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 103 comes back in onActivityResult, which reads the "city" extra.
                startActivityForResult(new Intent(getContext(), SelectCityActivity.class), 103);
            }
        });
        areaView = view.findViewById(R.id.area);
        // An empty area shows placeholder text, and UserInfo.MINE.area stays empty.
        areaView.setText(TextUtils.isEmpty(UserInfo.MINE.area) ? "请选择所在地" : UserInfo.MINE.area);

        ImageUtil.loadImage(avatarView, UserInfo.MINE.avatar);

        // Masks an 11-character number by keeping characters 0–2 and 8–10, so "13812345678"
        // becomes "138****678"; any other length, or null, is shown unmasked.
        if (UserInfo.MINE.mobile != null && UserInfo.MINE.mobile.length() == 11) {
            TextView mobileView = view.findViewById(R.id.mobile);
            mobileView.setText(UserInfo.MINE.mobile.substring(0, 3) + "****" + UserInfo.MINE.mobile.substring(8));
        } else {
            ((TextView) view.findViewById(R.id.mobile)).setText(UserInfo.MINE.mobile);
        }

    }

    /**
     * The new name only changes UserInfo.MINE and the label here; the server sees it only when the
     * profile is committed.
     */
    private void showNicknameDialog() {
        if (nicknameDialog == null) {
            nicknameDialog = new Dialog(getActivity(), R.style.Theme_Dialog);
            nicknameDialog.setContentView(R.layout.dialog_add_book);
            final EditText nicknameEdit = nicknameDialog.findViewById(R.id.et);
            nicknameDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clearing the field on dismiss means the reused dialog opens empty each time.
                    nicknameEdit.setText("");
                }
            });

            nicknameDialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Trimmed first, so input made only of whitespace counts as empty: a toast
                    // shows and the dialog stays open.
                    String newName = nicknameEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(newName)) {
                        ToastUtils.showToast(getContext(), R.string.nickname_empty, Toast.LENGTH_SHORT);
                    } else {
                        UserInfo.MINE.nickname = newName;
                        nicknameView.setText(newName);
                        nicknameDialog.dismiss();
                    }
                }
            });
            nicknameDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nicknameDialog.dismiss();
                }
            });
        }

        nicknameDialog.show();
    }


    /**
     * The picker starts at the stored birthday or, when none is set (0), at the current date moved
     * back 20 years; a negative birthday leaves it on the current date.
     */
    private void showBirthdayPicker() {
        Calendar c = Calendar.getInstance();
        if (UserInfo.MINE.birthday > 0) {
            c.setTime(new Date(UserInfo.MINE.birthday));
        }
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        if (UserInfo.MINE.birthday == 0) {
            // Only the Calendar passed to setDate counts here; month and day stay at today's
            // values.
            c.set(Calendar.YEAR, year = year - 20);
        }

        int color = getResources().getColor(R.color.item_text_major);

        // The type array shows only the year, month and day columns, so the hour, minute and
        // second labels never appear; the picked date is kept as epoch milliseconds.
        new TimePickerView.Builder(getContext(), new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                long value = date.getTime();
                // The label is updated first, then the value is stored in UserInfo.MINE, where the
                // hint check and the submit read it.
                showBirthday(value);
                UserInfo.MINE.birthday = value;
            }
        }).setType(new boolean[]{true, true, true, false, false, false})
                .setContentSize(18)
                .setTitleSize(20)
                .setTitleText("选择时间")
                .setOutSideCancelable(false)
                .isCyclic(true)
                .setTitleColor(color)
                .setSubmitColor(color)
                .setCancelColor(color)
                .setDate(c)
                .setLabel("年", "月", "日", "时", "分", "秒")
                .isCenterLabel(false)
                .isDialog(false)
                .build()
                .show();

    }

    /**
     * Zero or a negative value shows the placeholder; anything else is formatted as year, month
     * and day in the default locale.
     */
    private void showBirthday(long birth) {
        if (birth > 0) {
            String fdt = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(new Date(birth));
            birthdayView.setText(fdt);
        } else {
            birthdayView.setText("请选择生日");
        }
    }

    // Bottom sheet with two options and a cancel button; either option forwards the click and closes the sheet
    private void showOptionsSheet(final View.OnClickListener listener, String firstText, String secondText) {
        // The same listener handles both options, so callers tell them apart by the clicked view's
        // id (option1 or option2); a null text keeps the layout's own label.
        final BottomSheetDialog sheet = new BottomSheetDialog(getContext());
        sheet.setContentView(R.layout.options_sheet);
        sheet.setCanceledOnTouchOutside(true);
        sheet.setOwnerActivity(getActivity());
        TextView firstOption = sheet.findViewById(R.id.option1);
        firstOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                sheet.dismiss();
            }
        });
        if (firstText != null) {
            firstOption.setText(firstText);
        }
        TextView secondOption = sheet.findViewById(R.id.option2);
        secondOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                sheet.dismiss();
            }
        });
        if (secondText != null) {
            secondOption.setText(secondText);
        }
        sheet.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheet.dismiss();
            }
        });
        sheet.show();
    }

    /**
     * The first option sets gender 1 and the second sets gender 2; passing null texts keeps the
     * labels from options_sheet.
     */
    protected void showGenderOptions() {
        showOptionsSheet(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.option1:
                        genderView.setText("男");
                        UserInfo.MINE.gender = 1;
                        break;

                    case R.id.option2:
                        genderView.setText("女");
                        UserInfo.MINE.gender = 2;
                        break;
                }
            }
        }, null, null);
    }

    /**
     * The first option opens the gallery (request 101); the second opens the camera (request 100),
     * which writes to a new file named by makeImagePath.
     */
    private void showAvatarOptions() {
        showOptionsSheet(new View.OnClickListener() {

                             @Override
                             public void onClick(View v) {
                                 switch (v.getId()) {
                                     case R.id.option1:
                                         // The gallery flow needs no capture file, and cropImage
                                         // assigns a new path later anyway.
                                         imagePath = null;

                                         try {
                                             Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                             i.setType("image/*");
                                             // A failure to start the activity, for example when
                                             // no app handles the intent, is only printed and the
                                             // sheet just closes.
                                             startActivityForResult(i, 101);
                                         } catch (Exception e) {
                                             e.printStackTrace();
                                         }
                                         break;

                                     case R.id.option2:
                                         try {
                                             // makeImagePath also stores the target in imagePath,
                                             // which the request-100 branch later crops.
                                             startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(makeImagePath()))), 100);
                                         } catch (Exception e) {
                                             e.printStackTrace();
                                         }
                                         break;
                                 }
                             }
                         }, "从相册中选择", "拍照"
        );
    }

    /**
     * Builds root/<package>/<hex millis>.jpg; for example a timestamp of 4095 gives fff.jpg.
     * mkdirs creates the parent folders and also an empty folder under the file's own name, and
     * delete then removes that last folder so the path is free for the camera or the crop tool.
     */
    private String makeImagePath() {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        imagePath = String.format(Locale.ROOT, "%s/%s/%x.jpg", root, getContext().getPackageName(), System.currentTimeMillis());
        File f = new File(imagePath);
        f.mkdirs();
        f.delete();
        return imagePath;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as the user backing out of the gallery, camera or
        // crop, is ignored.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri;
            switch (requestCode) {
                case 100:
                    // imagePath still holds the capture file here; cropFile then replaces it with
                    // a new output path.
                    cropFile(imagePath);
                    break;

                case 101:
                    if (data != null) {
                        uri = data.getData();
                        // A file URI can go straight to the crop tool; content URIs are turned
                        // into a file path through the DATA column first.
                        if ("file".equals(uri.getScheme())) {
                            cropImage(uri); // 直接跳转编辑头像
                        } else {
                            String[] projs = {MediaStore.Images.Media.DATA};

                            @SuppressWarnings("deprecation")
                            Cursor cursor = getContext().getContentResolver().query(uri, projs, null, null, null);
                            if (cursor != null) {
                                // Only the first row is read, and a null path stops the flow
                                // without any message.
                                cursor.moveToFirst();

                                final String path = cursor.getString(cursor.getColumnIndex(projs[0]));
                                cursor.close();

                                if (path != null) {
                                    cropFile(path);
                                }
                            }
                        }
                    }
                    break;

                case 102: // 编辑头像完成
                    if (data != null) {
                        // The crop tool wrote to imagePath, which cropImage set, so no data is
                        // read from the returned intent.
                        uploadImage();
                    }
                    break;

                case 103: // 选择城市
                    // The selected city comes back in the "city" extra; an empty value leaves the
                    // current area unchanged.
                    String city = data.getStringExtra("city");
                    if (!TextUtils.isEmpty(city)) {
                        areaView.setText(city);
                        UserInfo.MINE.area = city;
                    }
                    break;
            }
        }
    }

    private void cropFile(String path) {
        Uri uri = Uri.fromFile(new File(path));
        cropImage(uri);
    }

    /**
     * Asks the system crop tool for a 1:1 crop scaled to 256×256 JPEG, written to a new file
     * instead of returned inline (return-data is false); because of makeImagePath, imagePath now
     * points to that output.
     */
    private void cropImage(Uri src) {
        Uri output = Uri.fromFile(new File(makeImagePath()));
        Intent i = new Intent("com.android.camera.action.CROP");
        i.setDataAndType(src, "image/*");
        i.putExtra("crop", true);
        i.putExtra("aspectX", 1);
        i.putExtra("aspectY", 1);
        i.putExtra("outputX", 256);
        i.putExtra("outputY", 256);
        i.putExtra("return-data", false);
        i.putExtra(MediaStore.EXTRA_OUTPUT, output);
        i.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        i.putExtra("noFaceDetection", true);
        try {
            startActivityForResult(i, 102);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void uploadImage() {
        // Shows the cropped file right away as a preview, before the upload has finished.
        ImageUtil.loadImage(avatarView, "file://" + imagePath);

        // The dialog is indeterminate and cancelable; cancelling it stops whichever step is
        // running.
        progressDialog = ProgressDialog.show(getContext(), "", "正在上传图片，请稍候...", true, true);
        progressDialog.setOwnerActivity(getActivity());
        progressDialog.show();

        disposable = ResponseObserver.applySchedulers(DataService.API.fetchImageToken()).subscribeWith(new ResponseObserver<RespInfo<AliyunToken, Object>>() {
            @Override
            protected void onResult(RespInfo<AliyunToken, Object> data, ResultCode code) {
                disposable = null;
                // If no token comes back, the dialog just closes without a message and the avatar
                // stays unchanged.
                if (data != null && data.data != null && data.data.result != null) {
                    uploadAvatar(data.data.result);
                } else {
                    progressDialog.dismiss();
                }
            }
        });

        // The token fetch clears disposable once its result arrives, and uploadAvatar sets
        // uploadTask, so at most one of them is non-null during normal progress.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (disposable != null) {
                    disposable.dispose();
                    disposable = null;
                }
                if (uploadTask != null) {
                    uploadTask.cancel();
                    uploadTask = null;
                }
            }
        });
    }

    /**
     * Sign-in uses the temporary STS credentials from the token response, so the client exists
     * only for this single upload.
     */
    protected void uploadAvatar(AliyunToken token) {
        OSSStsTokenCredentialProvider provider = new OSSStsTokenCredentialProvider(token.access_key_id, token.access_key_secret, token.token);
        OSSClient ossClient = new OSSClient(getContext(), token.endpoint, provider);
        // The user id, the current millis and "00" are joined and hashed, giving each upload its
        // own name under image/<yyyyMM/dd>/.
        String key = UserInfo.MINE.user_id + System.currentTimeMillis() + "00";
        final String objectName = "image/" + TimeUtils.formatTimestamp(System.currentTimeMillis(), "yyyyMM/dd") + "/" + CryptoUtil.hashString(key) + ".jpg";
        PutObjectRequest putObjectRequest = new PutObjectRequest(token.bucket, objectName, imagePath);
        uploadTask = ossClient.asyncPutObject(putObjectRequest, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                if (clientException != null) {
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    serviceException.printStackTrace();
                }
                // The OSS callback runs outside the fragment's thread, so the toast and dialog
                // work is posted through handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        uploadTask = null;
                        ToastUtils.showToast(getContext(), "图像上传失败", Toast.LENGTH_SHORT);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                });
            }

            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                uploadTask = null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        uploadTask = null;
                        ToastUtils.showToast(getContext(), "图像上传成功", Toast.LENGTH_SHORT);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                });
                // Stores the object key rather than a full URL; the server profile still keeps the
                // old avatar until the commit goes through.
                UserInfo.MINE.avatar = objectName;
            }
        });
    }

    /**
     * A result of "ok" means success, any other non-null string is shown as the error text, and
     * null gives a failure message that depends on the mode.
     */
    protected void submitProfile() {
        final ProgressDialog dialog = ProgressDialog.show(getContext(), "", "正在上传资料，请稍候...", true, true);

        disposable = SdkHelper.updateProfile(new ResultObserver<String>() {
            @Override
            public void onResult(String s) {
                disposable = null;
                if (s != null) {
                    if ("ok".equals(s)) {
                        if (settingMode) {
                            EventBus.post(new UserInfoEvent(UserInfo.MINE, true));
                            dialog.dismiss();
                            ToastUtils.showToast(getContext(), "资料更新成功", Toast.LENGTH_SHORT);
                            updateHintVisibility();
                        } else {
                            // During registration the dialog stays open and is passed on to
                            // register, which closes it after the bind.
                            register(dialog);
                        }
                    } else {
                        dialog.dismiss();
                        ToastUtils.showToast(getContext(), s, Toast.LENGTH_SHORT);
                    }
                } else {
                    dialog.dismiss();
                    ToastUtils.showToast(getContext(), settingMode ? R.string.profile_failed : R.string.register_failed, Toast.LENGTH_SHORT);
                }
            }
        });

        // By the time the bind is running, disposable points at the bind request, so cancelling
        // the dialog stops that request instead of the finished update.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (disposable != null) {
                    disposable.dispose();
                    disposable = null;
                }
            }
        });
    }

    /**
     * Counts as success only when the bind returns true and the user is no longer a guest; the
     * dialog closes in every case, and on success AUTH_FINISH goes to the host.
     */
    public void register(final ProgressDialog dialog) {
        disposable = SdkHelper.bindUser(new ResultObserver<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                dialog.dismiss();
                if (success != null && success && !UserInfo.MINE.isGuest()) {
                    ToastUtils.showToast(getContext(), R.string.register_success, Toast.LENGTH_SHORT);
                    dispatchViewEvent(IntentExtra.AUTH_FINISH, null);
                } else {
                    ToastUtils.showToast(getContext(), R.string.register_failed, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Stopping the pending request and the upload here keeps their callbacks from touching
        // views and dialogs after the view is gone.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        if (uploadTask != null) {
            uploadTask.cancel();
            uploadTask = null;
        }
        super.onDestroyView();
    }

    private void updateHintVisibility() {
        // The hint stays visible while any of these is missing: the avatar (only null counts), the
        // nickname, a positive birthday, or the area.
        if (UserInfo.MINE.avatar == null || TextUtils.isEmpty(UserInfo.MINE.nickname) || UserInfo.MINE.birthday <= 0 || TextUtils.isEmpty(UserInfo.MINE.area)) {
            hintView.setVisibility(View.VISIBLE);
        } else {
            hintView.setVisibility(View.GONE);
        }
    }
}
