/*
 * Shows protocol text, parsed as HTML, in a dialog that cannot be cancelled and splits the text
 * into pages sized to the content view. show builds and sizes the dialog, and a pre-draw listener
 * then runs initTextPage once the view has been measured, estimating the page count and building
 * page one. Pages are made lazily by crateTextPage, which cuts the lines that fit, starting at a
 * running character offset, and caches them in mPageList, so nextPage builds new pages while
 * prePage reuses cached ones. Accept records the confirmation through
 * ProtocolProvider.saveConfirmByUid, reject kills the process, and confirm only dismisses.
 */
package com.netease.ntunisdk.base.protocol.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Process;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.protocol.data.ProtocolProvider;

import java.util.ArrayList;

public class ProtocolDialog implements View.OnClickListener{

    private static final String TAG = "UniSDK-protocol-dialog";

    /**
     * this paint size in dp for StaticLayout calculate TextView text's width and height
     */
    private static final int TEXT_PAINT_SIZE = 14;

    private Activity mActivity;
    private Dialog mDialog;

    private ProtocolContentView mContentTextView;
    /**
     * Pages built so far, where index = page number minus one; crateTextPage only appends, so
     * pages are stored in reading order.
     */
    private ArrayList<StaticLayout> mPageList;
    private CharSequence mContentText;
    /**
     * Measured pixel size of the content view, read once in initTextPage; used as the layout width
     * and as the height of one page.
     */
    private int mTextViewHeight, mTextViewWidth;
    /**
     * Estimated by calculateTotalPage and lowered by resetTotalPage when the text runs out sooner
     * than estimated.
     */
    private int mTotalPage;
    private int mCurPage;
    /**
     * Character offset into mContentText where the next page to be built begins; it advances only
     * when crateTextPage appends a page.
     */
    private int mPositionOfCurPageFirstChar;
    private int mContentTextLength;
    private TextView mPageTextView;
    private TextPaint mTextPaint;
    /**
     * The pre-draw listener is never removed and fires before every frame, so this flag limits
     * pagination to the first call.
     */
    private boolean mInitPageFlag;
    private ImageView mLeftPageBtn, mRightPageBtn;
    private String mUid;

    public ProtocolDialog(Activity activity, String uid) {
        mActivity = activity;
        mUid = uid;
    }

    /**
     * Null or empty content shows nothing; page state is reset first so a reused instance restarts
     * at page 1, offset 0.
     */
    public void show(String content, boolean singleBtn) {
        if (!TextUtils.isEmpty(content)) {
            mCurPage = 1;
            mPositionOfCurPageFirstChar = 0;
            mContentText = Html.fromHtml(content.trim());
            mContentTextLength = mContentText.length();

            initDialogView(singleBtn);

            setDialogWindowAttributes();

            mDialog.show();
        }
    }

    @SuppressLint("InflateParams")
    private void initDialogView(boolean singleBtn) {
        // Resources are resolved by name through getResId, so they come from the host app's
        // package.
        RelativeLayout rootView = (RelativeLayout) LayoutInflater.from(mActivity)
                .inflate(getResId("unisdk_protocol_view", "layout"), null);

        mContentTextView = (ProtocolContentView) rootView.findViewById(getResId("unisdk_protocol_tv", "id"));
        mContentTextView.setDialog(this);

        ViewTreeObserver vto = mContentTextView.getViewTreeObserver();

        // Measured sizes are valid only after layout, so pagination waits for the pre-draw pass;
        // returning true lets the frame draw.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                initTextPage();
                return true;
            }
        });

        mPageTextView = (TextView) rootView.findViewById(getResId("unisdk_protocol_page_tv", "id"));

        mLeftPageBtn = (ImageView) rootView.findViewById(getResId("unisdk_protocol_left_btn", "id"));
        mLeftPageBtn.setOnClickListener(this);
        mRightPageBtn = (ImageView) rootView.findViewById(getResId("unisdk_protocol_right_btn", "id"));
        mRightPageBtn.setOnClickListener(this);

        // With singleBtn only the confirm button appears; otherwise accept and reject appear and
        // confirm is hidden.
        if (singleBtn) {
            rootView.findViewById(getResId("unisdk_protocol_accept_btn", "id")).setVisibility(View.GONE);
            rootView.findViewById(getResId("unisdk_protocol_reject_btn", "id")).setVisibility(View.GONE);
            Button confirmBtn = (Button) rootView.findViewById(getResId("unisdk_protocol_confirm_btn", "id"));
            confirmBtn.setVisibility(View.VISIBLE);
            confirmBtn.setOnClickListener(this);
        } else {
            rootView.findViewById(getResId("unisdk_protocol_confirm_btn", "id")).setVisibility(View.GONE);
            Button acceptBtn = (Button) rootView.findViewById(getResId("unisdk_protocol_accept_btn", "id"));
            Button rejectBtn = (Button) rootView.findViewById(getResId("unisdk_protocol_reject_btn", "id"));
            acceptBtn.setVisibility(View.VISIBLE);
            acceptBtn.setOnClickListener(this);
            rejectBtn.setVisibility(View.VISIBLE);
            rejectBtn.setOnClickListener(this);
        }

        mDialog = new Dialog(mActivity, getResId("unisdk_protocol_dialog", "style"));
        mDialog.setContentView(rootView);
        // Not cancelable, so the back key cannot close the dialog without a button choice.
        mDialog.setCancelable(false);
    }

    /**
     * set dialog width and height
     */
    @SuppressWarnings("deprecation")
    private void setDialogWindowAttributes() {
        Window w = mDialog.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();

        WindowManager wm = mActivity.getWindowManager();
        Display dm = wm.getDefaultDisplay();

        int screenW = dm.getWidth();
        int screenH = dm.getHeight();

        UniSdkUtils.i(TAG, String.format("screenWidth = %d,screenHeight = %d", screenW, screenH));

        // Landscape uses 65% width and 85% height, e.g. 1920x1080 gives 1248x918; portrait swaps
        // the two ratios.
        if (screenW >= screenH) {
            lp.width = (int) (screenW * 0.65);
            lp.height = (int) (screenH * 0.85);
        } else {
            lp.width = (int) (screenW * 0.85);
            lp.height = (int) (screenH * 0.65);
        }

        w.setAttributes(lp);
    }

    /**
     * calculate the text page to fiit the TextView height
     */
    private void initTextPage() {
        if (!mInitPageFlag) {
            mInitPageFlag = true;

            // Text size is 14 dp scaled by screen density, e.g. density 3.0 gives 42 px.
            mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            float fontDensity = mActivity.getResources().getDisplayMetrics().density;
            mTextPaint.density = fontDensity;
            mTextPaint.setTextSize(TEXT_PAINT_SIZE * fontDensity);

            // get the textView width and height
            mTextViewWidth = mContentTextView.getMeasuredWidth();
            mTextViewHeight = mContentTextView.getMeasuredHeight();

            UniSdkUtils.i(TAG, String.format("mTextViewWidth = %d,mTextViewHeight = %d",
                    mTextViewWidth, mTextViewHeight));

            // The total must be known before updatePageText and before the list is sized, and the
            // list must exist before crateTextPage appends page one.
            calculateTotalPage();
            updatePageText();

            mPageList = new ArrayList<StaticLayout>(mTotalPage);
            mContentTextView.setLayout(crateTextPage());
        }
    }

    /**
     * calculate the total page of the protocol text must be shown
     */
    private void calculateTotalPage() {
        StaticLayout wholeContentLayout = new StaticLayout(mContentText,
                mTextPaint, mTextViewWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);

        // Integer division gives the number of whole view heights beyond the first, e.g. a 2500 px
        // layout in an 800 px view gives 3.
        int morePages = wholeContentLayout.getHeight() / mTextViewHeight;

        // Text that fits one view height is a single page, so the right arrow is greyed and made
        // unclickable.
        if (morePages == 0) {
            mTotalPage = 1;
            mRightPageBtn.setImageResource(getResId("unisdk_protocol_right_white", "drawable"));
            mRightPageBtn.setClickable(false);
        } else {

            //fix the line count,avoid not fill the full page
            int pageLine = wholeContentLayout.getLineForVertical(mTextViewHeight);
            float lineHeight = mTextViewHeight * 1.0F / pageLine;
            float moreHeight = morePages * lineHeight;

            float ff = moreHeight / mTextViewHeight;
            UniSdkUtils.i(TAG, "morePages ==== " + ff);

            // The estimate adds at least one page whenever morePages is positive; overestimates
            // are corrected later by resetTotalPage.
            mTotalPage = (int) (morePages + Math.ceil(ff));

            UniSdkUtils.i(TAG, "mTotalPages ==== " + mTotalPage);
        }
    }

    /**
     * update the page text
     */
    private void updatePageText() {
        mPageTextView.setText(mCurPage + "");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Ids are looked up by name on each click and compared with the clicked view's id.
        if (getResId("unisdk_protocol_left_btn", "id") == id) {
            prePage();
        } else if (getResId("unisdk_protocol_right_btn", "id") == id) {
            nextPage();
        } else if (getResId("unisdk_protocol_confirm_btn", "id") == id) {
            mDialog.dismiss();
        } else if (getResId("unisdk_protocol_reject_btn", "id") == id) {
            mDialog.dismiss();
            // Reject dismisses and then ends the app's own process.
            Process.killProcess(Process.myPid());
        } else if (getResId("unisdk_protocol_accept_btn", "id") == id) {
            // Saves "protocolId-version" under the uid, the value checkNeedShowProtocolByUid
            // compares on later logins.
            mDialog.dismiss();
            //accept the protocol, save the uid info in the SharedPreferences
            ProtocolProvider.saveConfirmByUid(mActivity, mUid);
        }
    }

    /**
     * Going back always reads a cached page; a lookup failure is ignored and the view keeps its
     * current layout.
     */
    public void prePage() {
        if (mCurPage != 1) {
            mCurPage--;
            updatePageText();

            StaticLayout textPage = null;
            try {
                textPage = mPageList.get(mCurPage - 1);
            } catch (Exception e) {
            }

            if (textPage != null) {
                mContentTextView.setLayout(textPage);
            }

            if (mCurPage == 1) {
                mLeftPageBtn.setImageResource(getResId("unisdk_protocol_left_white", "drawable"));
                mLeftPageBtn.setClickable(false);
            }
            // Leaving the last page means a next page exists again, so the right arrow is
            // re-enabled.
            if (mCurPage == mTotalPage - 1) {
                mRightPageBtn.setImageResource(getResId("unisdk_protocol_right", "drawable"));
                mRightPageBtn.setClickable(true);
            }
        }
    }

    public void nextPage() {
        if (mCurPage != mTotalPage) {
            mCurPage++;
            updatePageText();

            StaticLayout textPage = null;
            try {
                // An index past the list means the page has not been built yet; since pages are
                // built in order, crateTextPage builds exactly this one.
                textPage = mPageList.get(mCurPage - 1);
            } catch(IndexOutOfBoundsException ex) {
                // crateTextPage may return null after resetTotalPage has stepped mCurPage back,
                // leaving the previous page displayed.
                textPage = crateTextPage();
            } catch(Exception e) {
            }

            if(textPage != null) {
                mContentTextView.setLayout(textPage);
            }

            // After a reset mCurPage equals the reduced mTotalPage, so the right arrow is greyed
            // here as well.
            if (mCurPage == mTotalPage) {
                mRightPageBtn.setImageResource(getResId("unisdk_protocol_right_white", "drawable"));
                mRightPageBtn.setClickable(false);
            }
            if (mCurPage == 2) {
                mLeftPageBtn.setImageResource(getResId("unisdk_protocol_left", "drawable"));
                mLeftPageBtn.setClickable(true);
            }
        }
    }

    /**
     * create new text page according to the content text has not been shown after the last page
     * @return the new page StaticLayout
     */
    private StaticLayout crateTextPage(){
        // Null is returned on every path that calls resetTotalPage; otherwise the new page is
        // cached and returned.
        StaticLayout subLayout = null;
        // All text has already been paged, so the page being requested does not exist.
        if(mPositionOfCurPageFirstChar >= mContentTextLength){
            UniSdkUtils.e(TAG,"resetTotalPage = 1");
            resetTotalPage();
        }else{

            CharSequence subText = mContentText;
            // At offset 0 the whole text is laid out without taking a subsequence.
            if(mPositionOfCurPageFirstChar > 0){
                try {
                    subText = mContentText.subSequence(mPositionOfCurPageFirstChar, mContentTextLength);
                } catch (Exception e) {
                    UniSdkUtils.e(TAG,"resetTotalPage = 2");
                    resetTotalPage();
                    return subLayout;
                }
            }

            // Only whitespace remains, which is treated the same as the end of the text.
            if(TextUtils.isEmpty(subText.toString().trim())){
                UniSdkUtils.e(TAG,"resetTotalPage = 3");
                resetTotalPage();
            }else{
                StaticLayout subContentLayout = new StaticLayout(subText,
                        mTextPaint, mTextViewWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);

                int pageLine = subContentLayout.getLineForVertical(mTextViewHeight);
                if (subContentLayout.getLineBottom(pageLine) <= mTextViewHeight) { // the last line fits too
                    pageLine++;
                }
                // Offset just past the last line that fits, relative to subText; it is added to
                // the absolute offset to cut from the full text.
                int firstExceedLineStart = subContentLayout.getLineEnd(pageLine-1);
                CharSequence newPageContent;
                try {
                    newPageContent = mContentText.subSequence(mPositionOfCurPageFirstChar,
                            mPositionOfCurPageFirstChar + firstExceedLineStart);
                } catch (Exception e) {
                    UniSdkUtils.e(TAG,"resetTotalPage = 4");
                    resetTotalPage();
                    return subLayout;
                }

                // A page holding only whitespace ends paging rather than producing a blank page.
                if(TextUtils.isEmpty(newPageContent.toString().trim())){
                    UniSdkUtils.e(TAG,"resetTotalPage = 5");
                    resetTotalPage();
                }else{
                    subLayout = new StaticLayout(newPageContent,
                            mTextPaint, mTextViewWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                    // Append first, then advance the offset so the next call starts after this
                    // page.
                    mPageList.add(subLayout);
                    mPositionOfCurPageFirstChar += firstExceedLineStart;
                }
            }
        }
        return subLayout;
    }

    /**
     * The requested page has no content: step back to the previous page, make it the last, and
     * refresh the label.
     */
    private void resetTotalPage(){
        mCurPage--;
        mTotalPage = mCurPage;
        updatePageText();
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists in the package.
     */
    private int getResId(String name, String type) {
        return mActivity.getResources().getIdentifier(name, type, mActivity.getPackageName());
    }
}
