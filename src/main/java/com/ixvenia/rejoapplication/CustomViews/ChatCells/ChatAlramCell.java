/*
 * A chat row for an alarm message. Each bind reads the alarm from the message's custom attachment,
 * shows its time and weekdays, and downloads the attached file when no local copy exists. A
 * progress bar replaces the logo until the download finishes or fails. For incoming messages,
 * accept and refuse buttons stay visible until the user picks one. The choice is stored as the
 * message's local extension and saved through the IM SDK, so later binds show the result text
 * instead. Accepting also saves the alarm in a local database and registers it with
 * RejoAlramManager.
 */
package com.ixvenia.rejoapplication.CustomViews.ChatCells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.ixvenia.rejoapplication.DBHelper.AlramDBHelper;
import com.ixvenia.rejoapplication.DataModels.AlramInfo;
import com.ixvenia.rejoapplication.Manager.RejoAlramManager;
import com.ixvenia.rejoapplication.NimRejo.Custom.CustomAttachment;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.FileUtil;
import com.ixvenia.rejoapplication.Tools.TimeUtil;
import com.ixvenia.rejoapplication.Tools.WeekHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ChatAlramCell extends ConstraintLayout implements View.OnClickListener {

    private TextView nameTV;
    private TextView weekTV;
    private TextView resultBtn;
    private View acceptBtn;
    private View refuseBtn;
    private ImageView logoView;
    private View progressBar;
    private View vLine;
    /**
     * The last bound message; the click handlers write its local extension, so it must be set
     * before a tap.
     */
    private IMMessage message;
    private String downloadUrl;
    /**
     * Rebuilt from the attachment JSON on every bind; accept stores this instance.
     */
    private AlramInfo alramInfo;

    public ChatAlramCell(Context context) {
        super(context);
        initViews(context);
    }

    public ChatAlramCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ChatAlramCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
    }

    /**
     * May be called again when the cell is reused. Each child view is looked up once in this
     * cell's own hierarchy and cached, so the layout must already contain these ids.
     */
    public void updateMessage(IMMessage message) {
        if (this.nameTV == null) {
            this.nameTV = findViewById(R.id.alram_name);
        }

        if (this.logoView == null) {
            this.logoView = findViewById(R.id.alram_logo);
        }

        if (this.progressBar == null) {
            this.progressBar = findViewById(R.id.progress_bar);
        }

        if (this.weekTV == null) {
            this.weekTV = findViewById(R.id.week_day);
        }

        // The reply views are looked up only for incoming messages, because updateResultUI touches
        // them only in that case.
        if (message.getDirect() == MsgDirectionEnum.In) {
            if (this.acceptBtn == null) {
                this.acceptBtn = findViewById(R.id.accept_btn);
                if (this.acceptBtn != null) {
                    // The listener is attached once, at first lookup, so repeated binds don't add
                    // listeners.
                    this.acceptBtn.setOnClickListener(this);
                }
            }
            if (this.refuseBtn == null) {
                this.refuseBtn = findViewById(R.id.refuse_btn);
                if (this.refuseBtn != null) {
                    this.refuseBtn.setOnClickListener(this);
                }
            }
            if (this.resultBtn == null) {
                this.resultBtn = findViewById(R.id.result_btn);
            }
            if (this.vLine == null) {
                this.vLine = findViewById(R.id.v_line);
            }
        }

        // The attachment must be a CustomAttachment, or this cast throws.
        CustomAttachment attachment = (CustomAttachment) message.getAttachment();
        this.downloadUrl = attachment.uploadURL;
        String jsonStr = attachment.content;
        this.alramInfo = new AlramInfo(jsonStr);

        //设置闹钟时间
        String alramLocalTime = TimeUtil.getAlramString(this.alramInfo.localTime);
        this.nameTV.setText(alramLocalTime);

        //设置闹钟星期
        String weekDaysStr = WeekHelper.getWeekString(this.getContext(), this.alramInfo.weekDays);
        this.weekTV.setText(weekDaysStr);

        //下载文件
        this.checkAttachment(true);

        //暂存消息
        this.message = message;
        // Runs after the message is stored because updateResultUI reads the field, not the
        // argument.
        this.updateResultUI();
    }

    /**
     * 检查文件是否存在
     */
    private boolean isAttachmentDownloaded() {
        String path = this.attachmentPath();
        // A rejected file name counts as not downloaded.
        if (path == null) {
            return false;
        }
        File file = new File(path);
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * 获取附件的本地路径，文件名不是单纯的文件名时返回 null
     */
    private String attachmentPath() {
        String fileName = this.alramInfo.fileName;
        // Only a bare file name is accepted. "a/b.mp3" gives getName "b.mp3", which differs, so
        // the result is null; "." and ".." are rejected too. A null name skips the check and goes
        // on to FileUtil.
        if (fileName != null && (!fileName.equals(new File(fileName).getName())
                || ".".equals(fileName) || "..".equals(fileName))) {
            return null;
        }
        return FileUtil.getFilePath(this.getContext(), fileName);
    }

    /**
     * 检查并下载文件
     */
    private void checkAttachment(boolean startDownLoad) {
        // startDownLoad is false only from the download-complete callback, so that path updates
        // visibility without starting another download.
        if (this.isAttachmentDownloaded()) {
            if (this.progressBar != null) {
                this.progressBar.setVisibility(View.INVISIBLE);
            }
            this.logoView.setVisibility(View.VISIBLE);
        } else {
            if (startDownLoad) {
                if (this.progressBar != null) {
                    this.progressBar.setVisibility(View.VISIBLE);
                }
                this.logoView.setVisibility(View.INVISIBLE);
                this.downloadAttachment();
            }
        }
    }

    /**
     * 下载文件
     */
    private void downloadAttachment() {
        String path = this.attachmentPath();
        // Nothing is fetched without a URL or with a rejected file name.
        if (this.downloadUrl != null && path != null) {
            // Initializes FileDownloader with this context before getImpl is used; this runs on
            // every download.
            FileDownloader.setup(this.getContext());
            FileDownloadListener listener = new FileDownloadListener() {
                @Override
                protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                }

                @Override
                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                }

                // Rechecking with false swaps the progress bar for the logo once the file exists
                // and can't loop into another download.
                @Override
                protected void completed(BaseDownloadTask task) {
                    //下载完成，更新UI
                    checkAttachment(false);
                }

                @Override
                protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                }

                // On failure the logo is shown again so the cell doesn't stay in the loading
                // state; there is no retry until the next bind.
                @Override
                protected void error(BaseDownloadTask task, Throwable e) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    logoView.setVisibility(View.VISIBLE);
                }

                @Override
                protected void warn(BaseDownloadTask task) {
                }
            };
            // Only reached when the file is missing locally. Force re-download ignores any earlier
            // record of the same task. An error hides the progress bar again; the paused callback
            // leaves it showing.
            FileDownloader.getImpl().create(this.downloadUrl).setPath(path).setForceReDownload(true).setListener(listener).start();
        }
    }

    /**
     * 根据本地记录更新UI
     */
    private void updateResultUI() {
        // Outgoing messages have no reply buttons, so nothing changes for them.
        if (this.message.getDirect() != MsgDirectionEnum.In) {
            return;
        }

        Map<String, Object> localExt = message.getLocalExtension();
        // Any local extension means the user already answered; without one the buttons are
        // offered.
        if (localExt != null) {
            this.acceptBtn.setVisibility(View.INVISIBLE);
            this.refuseBtn.setVisibility(View.INVISIBLE);
            this.resultBtn.setVisibility(View.VISIBLE);
            this.vLine.setVisibility(View.INVISIBLE);

            String resultTitle = "";
            // Values come from onClick: 0 shows Has_accept and 1 shows Has_refuse; any other value
            // leaves the result text empty.
            int operationType = (int) localExt.get("alramOperationType");
            if (operationType == 0) {
                resultTitle = getContext().getString(R.string.Has_accept);
            } else if (operationType == 1) {
                resultTitle = getContext().getString(R.string.Has_refuse);
            }
            this.resultBtn.setText(resultTitle);
        } else {
            this.acceptBtn.setVisibility(View.VISIBLE);
            this.refuseBtn.setVisibility(View.VISIBLE);
            this.resultBtn.setVisibility(View.INVISIBLE);
            this.vLine.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.accept_btn) {
            //同意闹钟
            AlramInfo info = this.alramInfo;
            // Accepting inserts into the database before registering with the manager; each tap
            // inserts the current alramInfo.
            AlramDBHelper helper = new AlramDBHelper(getContext(), "alram_table.db");
            helper.insert(info);
            RejoAlramManager.getInstance().addAlram(info);

            //保存本地状态
            Map<String, Object> ext = new HashMap<>();
            // The key and the value 0 must match what updateResultUI reads back.
            ext.put("alramOperationType", 0);
            message.setLocalExtension(ext);
            // Saves the local extension with the message, so the answer is still shown when the
            // message is loaded again.
            NIMClient.getService(MsgService.class).updateIMMessage(message);

            //更新UI状态
            this.updateResultUI();
        } else if (id == R.id.refuse_btn) {
            //拒绝闹钟
            Map<String, Object> ext = new HashMap<>();
            // Refusing records only the state; no database row or manager entry is created.
            ext.put("alramOperationType", 1);
            message.setLocalExtension(ext);
            NIMClient.getService(MsgService.class).updateIMMessage(message);

            //更新UI状态
            this.updateResultUI();
        }
    }
}
