/*
 * Shows one conversation, taken from the local database by the "id" extra, and lets the user send
 * text, voice, image and order messages. Stored messages load twenty at a time, newest page first,
 * and older pages load as the list scrolls to the top. Text, voice and image messages go into the
 * list at once and are handed to MessageService by intent. The outcome comes back as a
 * MessageEvent over EventBus: failures remove the item, and successes advance the record's last
 * time and set bNew. Incoming messages arrive as CHECK_ACTION broadcasts carrying a uuid and are
 * added if not already listed. On leaving, gotoFinish saves the record and returns its id when
 * bNew is set.
 */
package com.cp.cls_business.app.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.base.picker.activity.AlbumActivity;
import com.cp.base.utils.FileUtils;
import com.cp.base.widget.dialog.LoadDialog;
import com.cp.base.widget.dialog.PhotoSelectDialog;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.goods.MakeOrderActivity;
import com.cp.cls_business.app.goods.OrderInfoActivity;
import com.cp.cls_business.app.goods.PayOrder;
import com.cp.cls_business.app.user.AvatarActivity;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.db.Message;
import com.cp.cls_business.db.MessageDao;
import com.cp.cls_business.db.Record;
import com.cp.cls_business.services.MessageService;
import com.gauss.recorder.SpeexPlayer;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ChatActivity";
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so each must
     * stay distinct.
     */
    private static final int SELECT_IMAGE = 21;
    private static final int CLIP_IMAGE = 22;
    private static final int CAMERA_IMAGE = 23;
    private static final int MAKE_ORDER = 24;
    /**
     * MessageReceiver handles only this action and expects the stored message's key in a "uuid"
     * extra.
     */
    public static final String CHECK_ACTION = "com.cp.cls_business.chat.ChatActivity.CHECK_MESSAGE";

    private ListView mListView;
    private ChatAdapter mAdapter;
    private EditText mEditTextContent;
    private ImageView mChatModeImageView;
    private Button mSendBtn;

    private View mSendTextLayout;
    private View mSendFileLayout;
    private ImageView mChooseSend;
    private View mContentView;

    //语音
    private AudioRecordButton mAudioRecorderButton;
    private LoadDialog mLoadDialog;
    /**
     * Placeholder image options shared by both avatar views in getView.
     */
    private DisplayImageOptions mOptions = MyApplication.getImageOptions(R.mipmap.enterprise_icon_enter);

    /**
     * The signed-in user's avatar, assigned in onCreate after initViews; getView shows it on rows
     * whose isFrom is false.
     */
    private String avatar;
    /**
     * The other party's avatar from the record; shown on isFrom rows and passed to
     * MakeOrderActivity.
     */
    private String userAvatar;
    private PopupWindow mMenu;
    /**
     * Loaded in onCreate from the id extra and null when no row matches; loadNext then loads
     * nothing.
     */
    private Record record;
    private int id;
    private String title;
    /**
     * False while the text layout is shown, true while the voice layout is shown; the mode button
     * flips it.
     */
    private boolean bVoice;
    private MessageReceiver mReceiver;
    private boolean bPlaying = false;
    /**
     * Content of the voice message last started; a tap compares against it to choose between
     * switching clips and stopping.
     */
    private String audio = "";
    /**
     * Cleared when a page comes back with fewer than 20 rows, which stops the scroll listener from
     * asking for more.
     */
    private boolean hasNext = true;
    /**
     * Created time of the oldest loaded message; each later page asks only for rows created
     * strictly before it.
     */
    private long last;
    /**
     * Set when a confirmed send carries a newer time or a broadcast message is added; gotoFinish
     * then saves the record and sets RESULT_OK.
     */
    private boolean bNew = false;

    /**
     * Created with the activity, so it posts to the main thread; it is also handed to each
     * SpeexPlayer.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onClick(View view) {
        // Handles the views that register this activity as their listener: choose_file, btn_send,
        // back and send_order_text.
        switch (view.getId()) {
            case R.id.choose_file:
                selectImage();
                break;
            case R.id.btn_send:
                send();
                break;
            case R.id.back:
                gotoFinish();
                break;
            case R.id.send_order_text:
                //选择订单，跳转到下单页面
                Intent intent = new Intent(this, MakeOrderActivity.class);
                intent.putExtra("avatar", userAvatar);
                intent.putExtra("scid", record.getScid());
                intent.putExtra("cusid", record.getTarget());
                intent.putExtra("nickname", record.getNickName());
                intent.putExtra("rqmid", record.getId());
                intent.putExtra("address", record.getAddress());
                intent.putExtra("locx", record.getLocx());
                intent.putExtra("locy", record.getLocy());
                startActivityForResult(intent, MAKE_ORDER);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String path;
        switch (requestCode) {
            case SELECT_IMAGE:
                //相册返回
                if (resultCode == RESULT_OK && data != null) {
                    // The album returns the chosen file path under "image", and that file goes
                    // through cropping before it is sent.
                    if (data.hasExtra("image")) {
                        clipImage(data.getStringExtra("image"));
                    }
                }
                break;
            case CLIP_IMAGE:
                // The crop screen returns the cropped file under "path" on success, or a text
                // under "msg" that is shown as a toast otherwise.
                if (resultCode == RESULT_OK) {
                    if (data != null && data.hasExtra("path")) {
                        sendImage(data.getStringExtra("path"));
                    }
                } else {
                    if (data != null && data.hasExtra("msg")) {
                        showToast(data.getStringExtra("msg"));
                    }
                }
                break;
            case CAMERA_IMAGE:
                //拍照返回，先保存到本地再裁剪
                if (resultCode == RESULT_OK && data != null) {
                    // ACTION_IMAGE_CAPTURE started without an output uri returns a bitmap in the
                    // "data" extra; it is written to IMG_ROOT as <current millis>.jpg, and
                    // cropping starts only if the save reports success.
                    if (data.hasExtra("data")) {
                        path = Common.Config.IMG_ROOT + System.currentTimeMillis() + ".jpg";
                        if (FileUtils.saveBitmap(this, Common.Config.IMG_ROOT, path, (Bitmap) data.getParcelableExtra("data"))) {
                            clipImage(path);
                        }
                    }
                }
                break;
            case MAKE_ORDER:
                // On RESULT_OK the form returns the new order number and a text; the number is
                // posted as a type 4 message. On RESULT_CANCELED only the text is shown.
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String number = data.getStringExtra("orderNumber");
                        String msg = data.getStringExtra("msg");
                        showToast(msg);
                        sendOrder(number);
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    if (data != null) {
                        String msg = data.getStringExtra("msg");
                        showToast(msg);
                    }
                }
                break;
        }
    }

    /**
     * Opens AvatarActivity on the given file; the cropped path comes back under CLIP_IMAGE.
     */
    public void clipImage(String path) {
        Intent intent = new Intent(this, AvatarActivity.class);
        intent.putExtra("image", path);
        startActivityForResult(intent, CLIP_IMAGE);
    }

    //选择图片
    private void selectImage() {
        openImageSelector();
    }

    //发送消息
    private void send() {
        // Only empty input is skipped; text made only of spaces is still sent, since nothing trims
        // it.
        String contString = mEditTextContent.getText().toString();
        if (contString.length() > 0) {
            Message msg = getMessage(1, contString, 0);
            // Shown before the service confirms; if sending fails, onSendError removes it again by
            // uuid.
            mAdapter.addItem(msg);
            mAdapter.notifyDataSetChanged();
            if (mListView.getCount() > 0) {
                mListView.setSelection(mListView.getCount() - 1);
            }
            mEditTextContent.setText("");
            mListView.setSelection(mListView.getCount() - 1);
            sendMessage(msg);
        }
    }

    //发送订单消息
    private void sendOrder(String number) {
        // Order messages bypass MessageService: the message is written to the database directly
        // and confirmed at once through onSendSuccess with event type 1.
        Message msg = getMessage(4, number, 0);
        mAdapter.addItem(msg);
        MyApplication.getMessageDao().insertOrReplace(msg);
        onSendSuccess(new MessageEvent(msg, 1, ""));
    }

    //发送图片
    private void sendImage(String filePath) {
        Message msg = getMessage(3, filePath, 0);
        mAdapter.addItem(msg);
        sendMessage(msg);
    }

    //生成消息，type: 1 文本, 2 语音, 3 图片, 4 订单
    private Message getMessage(int type, String content, int time) {
        // Each message gets a random UUID, which later serves for duplicate checks and removal.
        // The argument after the target is 1 for every message built here, time holds the voice
        // length in seconds (0 for other types), and created is the current time in milliseconds.
        return new Message(UUID.randomUUID().toString(), record.getId(), record.getOwner(), record.getTarget(), 1, type, content, time, System.currentTimeMillis(), 0);
    }

    //发送消息
    public void sendMessage(Message msg) {
        // The service gets the message under "msg" with the sendMessage action; it reports back
        // through an EventBus MessageEvent handled in onEventMainThread.
        Intent intent = new Intent(this, MessageService.class);
        intent.setAction("com.cp.cls_business.chat.sendMessage");
        intent.putExtra("msg", msg);
        startService(intent);
        mListView.setSelection(mListView.getCount() - 1);
    }

    //消息发送成功
    public void onSendSuccess(MessageEvent msg) {
        // The record's last time only moves forward, so a late confirmation for an older message
        // cannot rewind it; bNew marks the record to be saved on exit.
        if (record.getLast() < msg.getMessage().getCreated()) {
            record.setLast(msg.getMessage().getCreated());
            bNew = true;
        }
        mListView.setSelection(mListView.getCount() - 1);
    }

    //消息发送失败
    public void onSendError(MessageEvent msg) {
        // Shows the event's text and takes the optimistically added item back out by uuid.
        showToast(msg.getText());
        mAdapter.removeItem(msg.getMessage());
        mListView.setSelection(mListView.getCount() - 1);
    }

    private void initTitleBar() {
        findViewById(R.id.back).setOnClickListener(this);
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);
    }

    private void initViews() {
        mContentView = LayoutInflater.from(this).inflate(R.layout.activity_chat, null);
        setContentView(mContentView);

        initTitleBar();

        // Keeps the soft keyboard hidden when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mAdapter = new ChatAdapter(this);
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        mSendBtn = (Button) findViewById(R.id.btn_send);
        mSendBtn.setOnClickListener(this);
        mChooseSend = (ImageView) findViewById(R.id.choose_file);
        mChooseSend.setOnClickListener(this);
        mSendTextLayout = (View) findViewById(R.id.send_text_layout);
        mSendFileLayout = (View) findViewById(R.id.send_file_layout);
        mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
        mChatModeImageView = (ImageView) findViewById(R.id.ivPopUp);
        mAudioRecorderButton = (AudioRecordButton) findViewById(R.id.bt_record);
        mLoadDialog = new LoadDialog(this);
        // Recordings under one second are dropped and their file deleted. Longer ones become type
        // 2 messages whose length is cut to whole seconds, so 3.7 seconds is stored and shown as
        // 3.
        mAudioRecorderButton.setAudioFinishRecorderListener(new AudioRecordButton.AudioFinishRecorderListener() {
            @Override
            public void onFinish(final float seconds, final String filePath) {
                if (seconds < 1) {
                    showToast("录音时间太短");
                    File file = new File(filePath);
                    if (file.exists() && file.isFile()) {
                        file.delete();
                    }
                    return;
                } else {
                    // The voice message is built and sent 500 ms later on the main thread through
                    // mHandler, after this callback has returned.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Message msg = getMessage(2, filePath, (int) seconds);
                            mAdapter.addItem(msg);
                            sendMessage(msg);
                        }
                    }, 500);
                }
            }
        });

        mChatModeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In voice mode a tap restores the text layout; in text mode it shows the voice
                // layout, and the icon changes to match.
                if (bVoice) {
                    mSendFileLayout.setVisibility(View.GONE);
                    mSendTextLayout.setVisibility(View.VISIBLE);
                    mChatModeImageView.setImageResource(R.drawable.chatting_setmode_msg_btn);
                } else {
                    mSendFileLayout.setVisibility(View.VISIBLE);
                    mSendTextLayout.setVisibility(View.GONE);
                    mChatModeImageView.setImageResource(R.drawable.chatting_setmode_voice_btn);
                }
                bVoice = !bVoice;
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // onScroll fires often; while the first or second row is visible and hasNext
                // holds, the next older page loads. Each load moves the selection down by the page
                // size, which takes firstVisibleItem past 1 and stops repeated loads.
                if (firstVisibleItem <= 1) {
                    if (hasNext) {
                        loadNext(false);
                    }
                }
            }
        });

        // Loads the newest page and scrolls to the bottom.
        loadNext(true);
        if (mListView.getCount() > 0) {
            mListView.setSelection(mListView.getCount() - 1);
        }

        findViewById(R.id.send_order_text).setOnClickListener(this);
    }

    /**
     * Queries messages for this record owned by the current user, newest first, limited to 20. The
     * first call takes the newest rows and later calls add created < last. last becomes the
     * smallest created time in the page, and hasNext holds only when exactly 20 rows came back. A
     * final page of exactly 20 therefore costs one more query, which returns nothing and changes
     * nothing.
     */
    public void loadNext(boolean first) {
        if (record != null) {
            MessageDao dao = MyApplication.getMessageDao();
            QueryBuilder<Message> builder = dao.queryBuilder()
                    .where(MessageDao.Properties.rqmid.eq(record.getId()))
                    .where(MessageDao.Properties.owner.eq(UserCenter.getInstance().getUserInfo().getId()))
                    .orderDesc(MessageDao.Properties.created)
                    .limit(20);
            List<Message> list;
            if (first) {
                list = builder.list();
            } else {
                list = builder.where(MessageDao.Properties.created.lt(last)).list();
            }
            if (list.size() > 0) {
                if (MyApplication.isDeBug) {
                    Log.e(TAG, "list:" + list.toString());
                }
                last = list.get(list.size() - 1).getCreated();
                hasNext = list.size() == 20;
                mAdapter.addItems(list);
                if (first) {
                    if (mListView.getCount() > 0) {
                        mListView.setSelection(mListView.getCount() - 1);
                    }
                } else {
                    // The page was inserted above the current rows, so selecting index list.size()
                    // keeps the row that was on top before the load in view.
                    mListView.setSelection(list.size());
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the views exist so that send results are caught; onDestroy unregisters
        // it.
        EventBus.getDefault().register(this);
        Intent intent = getIntent();
        //数据库中获取聊天记录，不需要网络拉
        id = intent.getIntExtra("id", 0);
        bNew = intent.getBooleanExtra("new", false);
        // A missing extra gives id 0; when no record has that id, record stays null and the title
        // and other party's avatar stay unset.
        record = MyApplication.getRecordDao().load((long) id);
        if (record != null) {
            title = record.getNickName();
            userAvatar = record.getAvatar();
        }
        bVoice = false;
        initViews();
        avatar = UserCenter.getInstance().getUserInfo().getAbsAvatar();
        initReceiver();
    }

    /**
     * Registered at runtime for CHECK_ACTION only; onDestroy unregisters it.
     */
    private void initReceiver() {
        mReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(CHECK_ACTION);
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        if (mAdapter != null) {
            mAdapter.stopPlayer();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Back key runs gotoFinish, so the record is saved and the result set just as with the
        // title bar's back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            gotoFinish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void gotoFinish() {
        // When bNew is set, the record's wait count is reset to 0 and saved, and its id is
        // returned under "rqmid" with RESULT_OK for the caller.
        if (bNew) {
            record.setWait(0);

            MyApplication.getRecordDao().insertOrReplace(record);
            Intent intent = new Intent();
            intent.putExtra("rqmid", record.getId());
            setResult(RESULT_OK, intent);
        }
        // Clears the recorder's listener before finishing.
        mAudioRecorderButton.setEmptyManagerListener();
        finish();
    }

    /**
     * Posts the order number to get_pay_order. With code 200, an empty data array means the order
     * is gone; otherwise the first element becomes a PayOrder and opens OrderInfoActivity with the
     * record's address. Any other code, a JSON error or either HTTP failure callback shows the
     * load-failure toast.
     */
    public void query(String number) {
        showToast("加载中");
        String url = Common.getURL("get_pay_order");
        RequestParams params = new RequestParams();
        params.put("orderNo", number);
        HttpUtils.post(url, params, new BaseJSONHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getInt("code") == 200) {
                        if (response.getJSONArray("data").length() == 0) {
                            showToast("订单已被删除");
                        } else {
                            PayOrder order = new PayOrder(response.getJSONArray("data").getJSONObject(0));
                            Intent intent = new Intent(ChatActivity.this, OrderInfoActivity.class);
                            intent.putExtra("order", order);
                            intent.putExtra("address", record.getAddress());
                            startActivity(intent);
                        }
                    } else {
                        showToast("加载失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("加载失败");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                showToast("加载失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                showToast("加载失败");
            }
        });
    }

    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            handle(intent);
        }

        /**
         * The message is looked up 100 ms later on the main thread by the broadcast uuid. It is
         * added only if the database has it and it belongs to this record, and checkAndAdd skips
         * it if that uuid is already listed.
         */
        private void handle(final Intent intent) {
            if (intent != null && intent.getAction().equals(CHECK_ACTION)) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String uuid = intent.getStringExtra("uuid");
                        Message message = MyApplication.getMessageDao().load(uuid);
                        if (mAdapter != null && message != null && message.getRqmid() == record.getId()) {
                            mAdapter.checkAndAdd(message);
                            bNew = true;
                        }
                    }
                }, 100);
            }
        }
    }

    @Subscribe
    public void onEventMainThread(MessageEvent event) {
        if (event != null) {
            switch (event.getType()) {
                case -2:
                    onSendError(event);
                    break;
                case -1:
                    onSendError(event);
                    break;
                default:
                    onSendSuccess(event);
                    break;
            }
        }
    }

    //选择照片
    private void openImageSelector() {
        // The dialog offers camera or album; each opens for a result under its own request code,
        // and both paths end in clipImage.
        PhotoSelectDialog dialog = new PhotoSelectDialog(this);
        dialog.setSelectListener(new PhotoSelectDialog.OnSelectListener() {
            @Override
            public void openCamera() {
                dialog.dismiss();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent, CAMERA_IMAGE);
            }

            @Override
            public void openAlbum() {
                dialog.dismiss();
                Intent intent = new Intent(ChatActivity.this, AlbumActivity.class);
                startActivityForResult(intent, SELECT_IMAGE);
            }
        });
        dialog.show();
    }

    /**
     * Keeps the messages oldest first, picks a left or right layout from isFrom, and owns one
     * SpeexPlayer, so a new clip replaces the current one.
     */
    public class ChatAdapter extends BaseAdapter implements View.OnClickListener {
        private List<Message> items = new ArrayList<Message>();
        private Context context;
        private LayoutInflater mInflater;
        /**
         * Null until a clip starts; stopPlayer and a repeat tap on the playing clip set it back to
         * null.
         */
        private SpeexPlayer mPlayer;

        public ChatAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
            mPlayer = null;
        }

        /**
         * Does a linear uuid scan over all items, so an already listed message is ignored; the
         * list scrolls to its end only when something was added.
         */
        public void checkAndAdd(Message msg) {
            for (Message item : items) {
                if (item.getUuid().equals(msg.getUuid())) {
                    return;
                }
            }
            items.add(msg);
            notifyDataSetChanged();
            if (mListView.getCount() > 0) {
                mListView.setSelection(mListView.getCount() - 1);
            }
        }

        /**
         * Inserting each row at index 0 turns a newest-first page into oldest-first order ahead of
         * the existing items; a page with created 30, 20, 10 ends up as 10, 20, 30.
         */
        public void addItems(List<Message> list) {
            for (Message msg : list) {
                items.add(0, msg);
            }
            notifyDataSetChanged();
        }

        public void addItem(Message msg) {
            items.add(msg);
            notifyDataSetChanged();
        }

        /**
         * Searches from the end, where just-sent items sit, and removes only the first match; a
         * null or unknown message changes nothing.
         */
        public void removeItem(Message msg) {
            if (msg != null) {
                int index = -1;
                int len = items.size();
                for (int i = len - 1; i >= 0; i--) {
                    if (items.get(i).getUuid().equals(msg.getUuid())) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    items.remove(index);
                    notifyDataSetChanged();
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Message getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift whenever older pages are prepended.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Message entity = getItem(position);
            boolean isFrom = entity.isFrom();
            ViewHolder holder;

            // A recycled row is reused only if its holder's isFrom matches; otherwise the other
            // layout is inflated. Only the right-side layout looks up orderContent and
            // orderNumber.
            if (convertView == null || ((ViewHolder) convertView.getTag()).isFrom != isFrom) {
                holder = new ViewHolder();
                if (isFrom) {
                    convertView = mInflater.inflate(R.layout.list_chat_left_item, null);
                } else {
                    convertView = mInflater.inflate(R.layout.list_chat_right_item, null);
                    holder.orderContent = convertView.findViewById(R.id.order_layout);
                    holder.orderNumber = (TextView) convertView.findViewById(R.id.order_number);
                }
                holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
                holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
                holder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                holder.isFrom = isFrom;
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.imageContent = (ImageView) convertView.findViewById(R.id.tv_chatimage);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tvSendTime.setText(entity.getCreatedText());

            // Type 1 is text, 3 image and 4 order, and any other type is drawn as voice. Each
            // branch resets the views the other types change, because rows are recycled across
            // types.
            if (entity.getType() == 1) {
                holder.imageContent.setVisibility(View.GONE);
                if (!entity.isFrom()) {
                    holder.orderContent.setVisibility(View.GONE);
                }
                holder.tvContent.setVisibility(View.VISIBLE);
                holder.tvContent.setText(entity.getContent());
                holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.tvTime.setText("");
            } else if (entity.getType() == 3) {
                if (!entity.isFrom()) {
                    holder.orderContent.setVisibility(View.GONE);
                }
                holder.tvContent.setVisibility(View.GONE);
                holder.imageContent.setVisibility(View.VISIBLE);
                holder.imageContent.setTag(position);
                holder.imageContent.setOnClickListener(this);

                holder.tvTime.setText("");
                String path = entity.getContent();
                if (!path.startsWith("http")) {
                    path = "file://" + path;
                }
                ImageLoader.getInstance().displayImage(path, holder.imageContent, MyApplication.getImageOptions(R.drawable.empty_photo));
            } else if (entity.getType() == 4) {

                holder.orderContent.setVisibility(View.VISIBLE);
                holder.tvContent.setVisibility(View.GONE);
                holder.imageContent.setVisibility(View.GONE);

                holder.orderNumber.setText(entity.getContent());
                holder.orderContent.setTag(position);
                holder.orderContent.setOnClickListener(this);

                holder.tvTime.setText("");
            } else {

                if (!entity.isFrom()) {
                    holder.orderContent.setVisibility(View.GONE);
                }
                holder.imageContent.setVisibility(View.GONE);
                holder.tvContent.setVisibility(View.VISIBLE);
                holder.tvContent.setText("");
                // Shows the length in seconds followed by two single quotes, so a time of 5 reads
                // 5''.
                holder.tvTime.setText(entity.getTime() + "''");

                if (entity.isFrom()) {
                    holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.chatto_voice_playing_reverse, 0);
                } else {
                    holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.chatto_voice_playing, 0);
                }
            }

            //语音为网络地址时先下载到本地
            if (entity.getType() == 2 && entity.getContent().startsWith("http")) {
                File file = new File(Common.Config.AUDIO_ROOT, entity.getUuid() + ".spx");
                HttpUtils.get(entity.getContent(), new FileAsyncHttpResponseHandler(file) {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File response) {
                        entity.setContent(response.getAbsolutePath());
                        MyApplication.getMessageDao().insertOrReplace(entity);
                    }
                });
            }

            // Only voice messages react. If a clip is playing and a different one is tapped, it
            // stops and the new clip starts; tapping the playing clip stops it and clears the
            // player; otherwise the tapped clip starts.
            holder.tvContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (entity.getType() == 2) {
                        if (mPlayer != null && mPlayer.isRunning()) {
                            if (audio != null && !audio.equals(entity.getContent())) {
                                audio = entity.getContent();
                                mPlayer.stopPlay();
                                startPlayer(entity);
                            } else {
                                mPlayer.stopPlay();
                                mPlayer = null;
                            }
                        } else {
                            //先判断是否下载
                            audio = entity.getContent();
                            startPlayer(entity);
                        }
                    }
                }
            });
            // isFrom rows show the other party's avatar, and all other rows show the current
            // user's.
            if (isFrom) {
                ImageLoader.getInstance().displayImage(userAvatar, holder.avatar, mOptions);
            } else {
                ImageLoader.getInstance().displayImage(avatar, holder.avatar, mOptions);
            }
            return convertView;
        }

        public void stopPlayer() {
            if (mPlayer != null && mPlayer.isRunning()) {
                mPlayer.stopPlay();
                mPlayer = null;
            }
        }

        /**
         * Remote content is first downloaded to AUDIO_ROOT/<uuid>.spx and saved as the message's
         * new content. Any running clip is then stopped and the file played. Local content plays
         * at once.
         */
        public void startPlayer(final Message entity) {
            if (entity.getContent().startsWith("http")) {
                File file = new File(Common.Config.AUDIO_ROOT, entity.getUuid() + ".spx");
                HttpUtils.get(entity.getContent(), new FileAsyncHttpResponseHandler(file) {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File response) {
                        entity.setContent(response.getAbsolutePath());
                        MyApplication.getMessageDao().insertOrReplace(entity);
                        if (mPlayer != null && mPlayer.isRunning()) {
                            mPlayer.stopPlay();
                        }
                        mPlayer = new SpeexPlayer(entity.getContent(), mHandler);
                        mPlayer.startPlay();
                    }
                });
            } else {
                mPlayer = new SpeexPlayer(entity.getContent(), mHandler);
                mPlayer.startPlay();
            }
        }

        @Override
        public void onClick(View v) {
            // The row position stored as the tag in getView for image and order views.
            int position = (int) v.getTag();
            Message message = items.get(position);
            if (message.getType() == 3) {
                // Collects every image message's content in list order and opens the pager at the
                // first entry equal to the tapped path. With images a, b, c and b tapped, start is
                // 1; if a path repeats, its first occurrence is used.
                ArrayList<String> images = new ArrayList<>();
                int start = 0;
                String path = items.get(position).getContent();
                for (Message msg : items) {
                    if (msg.getType() == 3) {
                        images.add(msg.getContent());
                    }
                }
                for (String s : images) {
                    if (s.equals(path)) {
                        break;
                    } else {
                        start++;
                    }
                }
                Intent intent = new Intent(ChatActivity.this, ImagePagerActivity.class);
                intent.putStringArrayListExtra("images", images);
                intent.putExtra("position", start);
                startActivity(intent);
            } else if (message.getType() == 4) {
                // Looks the order up by the number stored as the message content and opens its
                // details.
                query(message.getContent());
            }
        }
    }

    /**
     * Holds a row's views; isFrom records which layout was inflated, so getView can tell whether a
     * recycled row fits.
     */
    public class ViewHolder {
        public TextView tvSendTime;
        public TextView tvUserName;
        public TextView tvContent;
        public TextView tvTime;
        public TextView orderNumber;
        public boolean isFrom = true;
        public ImageView avatar;
        public ImageView imageContent;
        public View orderContent;
    }

    /**
     * Plain holder for a duration, a file path and a text, each with a getter and setter.
     */
    class Recorder {
        float time;
        String filePath;
        String content;

        public Recorder(float time, String filePath, String content) {
            this.time = time;
            this.filePath = filePath;
            this.content = content;
        }

        public float getTime() {
            return time;
        }

        public void setTime(float time) {
            this.time = time;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }
}
