/*
 * Shows the progress of the expansion-file download and relays its outcome to
 * ObbAppRunner.instance. The stub created in onCreate connects to ObbDownloaderService in onResume
 * and disconnects in onStop. Once the service connects, the _remoteService proxy drives the pause
 * and cellular buttons. onDownloadStateChanged maps each state to the dashboard, cellular panel,
 * progress bar and button; on completion it stops the service, reports success and finishes.
 * Destruction before completion aborts the download and reports cancellation.
 */
package com.raltevik.crt.ext.obb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raltevik.crt.ext.AppGlue;
import com.raltevik.crt.ext.R;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public class ObbDownloaderActivity extends Activity implements IDownloaderClient 
{
    private ProgressBar _uiProgressBar;
    private TextView    _uiStatusText;
    private TextView    _uiProgressFraction;
    private TextView    _uiProgressPercent;
    private TextView    _uiAverageSpeed;
    private TextView    _uiTimeRemaining;
    private View        _uiDashboard;
    private View        _uiCellMessage;
    private Button      _uiPauseButton;
    private Button      _uiWiFiSettingsButton;

    /**
     * Mirrors the button label; it is changed both by clicks and by reported states.
     */
    private boolean     _statePaused;
    /**
     * Last reported download state, the int default until the first report; it is used to skip
     * repeated reports and, in onDestroy, to tell completion from cancellation.
     */
    private int         _state;

    /**
     * Null until onServiceConnected runs.
     */
    private IDownloaderService _remoteService;
    /**
     * Stays null when onCreate returns early, hence the null checks in onStop and onResume.
     */
    private IStub              _downloaderClientStub;

    // Set once the download UI is set up; onDestroy then cancels an unfinished download.
    private boolean _downloadSequenceStarted;

    /**
     * The label names the action the next click performs: resume while paused, pause otherwise.
     */
    private void _setButtonPausedState(boolean paused)
    {
        _statePaused = paused;
        int stringResourceID = paused? R.string.text_button_resume: R.string.text_button_pause;
        _uiPauseButton.setText(stringResourceID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if( ObbAppRunner.instance == null ){
            // No app runner is waiting for this download, so start the main activity
            // from the very beginning.
            Intent intent = new Intent(this, AppGlue.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // _downloadSequenceStarted stays false on this path, so onDestroy reports nothing to a
            // runner.
            finish();
            return;
        }

        // Reached only when ObbAppRunner.instance is non-null, which onDestroy relies on when it
        // calls the runner.
        _downloadSequenceStarted = true;
        setContentView(R.layout.obb_downloader);

        // Routes messages from ObbDownloaderService to this activity's IDownloaderClient
        // callbacks.
        _downloaderClientStub  = DownloaderClientMarshaller.CreateStub(this, ObbDownloaderService.class);
        _uiProgressBar         = (ProgressBar)findViewById(R.id.progressBar);
        _uiStatusText          = (TextView)findViewById(R.id.statusText);
        _uiProgressFraction    = (TextView)findViewById(R.id.progressAsFraction);
        _uiProgressPercent     = (TextView)findViewById(R.id.progressAsPercentage);
        _uiAverageSpeed        = (TextView)findViewById(R.id.progressAverageSpeed);
        _uiTimeRemaining       = (TextView)findViewById(R.id.progressTimeRemaining);
        _uiDashboard           = findViewById(R.id.downloaderDashboard);
        _uiCellMessage         = findViewById(R.id.approveCellular);
        _uiPauseButton         = (Button)findViewById(R.id.pauseButton);
        _uiWiFiSettingsButton  = (Button)findViewById(R.id.wifiSettingsButton);

        _uiPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // _remoteService is assigned only in onServiceConnected; a click before the
                // service connects is ignored.
                if (_remoteService == null) return;
                // The request is chosen from the local flag, not from a state queried from the
                // service.
                if (_statePaused) _remoteService.requestContinueDownload();
                else              _remoteService.requestPauseDownload();
                _setButtonPausedState(!_statePaused);
            }
        });

        _uiWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        Button resumeOnCell = (Button)findViewById(R.id.resumeOverCellular);
        resumeOnCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Allows downloading over cellular, resumes, and hides the approval panel; the
                // dashboard stays as it is until the next state change.
                _remoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                _remoteService.requestContinueDownload();
                _uiCellMessage.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onStop() 
    {
        super.onStop();
        if (_downloaderClientStub != null) {
            // Disconnecting here and reconnecting in onResume keeps service messages flowing only
            // while the screen is shown.
            _downloaderClientStub.disconnect(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (_downloaderClientStub != null) {
            _downloaderClientStub.connect(this);
        }
    }

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        // Any destruction after setup that is not due to completion counts as cancellation,
        // including leaving through a confirmed back press. The completed branch of
        // onDownloadStateChanged stores STATE_COMPLETED before finishing, so it does not land
        // here.
        if (_downloadSequenceStarted && _state != IDownloaderClient.STATE_COMPLETED) {
            if (_remoteService != null) _remoteService.requestAbortDownload();
            if (ObbDownloaderService.instance != null) ObbDownloaderService.instance.stopSelf();
            ObbAppRunner.instance.onObbDownloadCanceled();
        }
    }

    @Override
    public void onBackPressed() 
    {
        // Ask user before user leaving this screen since it cancels the downloading.
        new AlertDialog.Builder(this)
            .setMessage(R.string.dialog_cancel_text)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Calling the superclass skips this dialog and finishes the activity, which
                    // leads to onDestroy reporting cancellation.
                    ObbDownloaderActivity.super.onBackPressed();
                }
            })
            .setNegativeButton(android.R.string.no, null)
            .show();
    }

    @Override
    public void onServiceConnected(Messenger messenger)
    {
        _remoteService = DownloaderServiceMarshaller.CreateProxy(messenger);
        // Gives the service this client's messenger so state and progress reports reach this
        // activity.
        _remoteService.onClientUpdated(_downloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState)
    {
        // A repeated report of the same state changes nothing.
        if (_state != newState) {
            _state = newState;
            _uiStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));

            // Defaults are a visible dashboard, no cellular panel, an indeterminate bar and a
            // paused button; each case overrides only what differs.
            int     newDashboardVisibility = View.VISIBLE;
            boolean showCellMessage        = false;
            boolean indeterminate          = true;
            boolean paused                 = true;

            switch (newState) {
                case IDownloaderClient.STATE_IDLE:
                    paused = false; break;
                case IDownloaderClient.STATE_CONNECTING:
                case IDownloaderClient.STATE_FETCHING_URL:
                    paused = false;
                    break;
                case IDownloaderClient.STATE_DOWNLOADING:
                    paused        = false;
                    indeterminate = false;
                    break;

                // Failures hide the dashboard and leave the button showing resume.
                case IDownloaderClient.STATE_FAILED_CANCELED:
                case IDownloaderClient.STATE_FAILED:
                case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                case IDownloaderClient.STATE_FAILED_UNLICENSED:
                    paused = true;
                    indeterminate = false;
                    newDashboardVisibility = View.GONE;
                    break;

                // These states wait for the user to approve cellular use, so the approval panel
                // replaces the dashboard.
                case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                    showCellMessage = true;
                    paused = true;
                    indeterminate      = false;
                    newDashboardVisibility = View.GONE;
                    break;

                case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                    paused = true;
                    indeterminate = false;
                    break;

                case IDownloaderClient.STATE_PAUSED_ROAMING:
                case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                    paused = true;
                    indeterminate = false;
                    break;

                // The return skips the UI updates below, since the activity is finishing after the
                // runner has been notified.
                case IDownloaderClient.STATE_COMPLETED:
                    if (ObbDownloaderService.instance != null) ObbDownloaderService.instance.stopSelf();
                    ObbAppRunner.instance.onObbDownloaded();
                    finish();
                    return;
            }

            if (_uiDashboard.getVisibility()     != newDashboardVisibility)
                _uiDashboard.setVisibility(newDashboardVisibility);

            int cellMessageVisibility = showCellMessage? View.VISIBLE: View.GONE;
            if( _uiCellMessage.getVisibility() != cellMessageVisibility )
                _uiCellMessage.setVisibility(cellMessageVisibility);

            _uiProgressBar.setIndeterminate(indeterminate);
            _setButtonPausedState(paused);
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress)
    {
        _uiAverageSpeed.setText(getString(R.string.kilobytes_per_second, Helpers.getSpeedString(progress.mCurrentSpeed)));
        _uiTimeRemaining.setText(getString(R.string.time_remaining, Helpers.getTimeRemaining(progress.mTimeRemaining)));

        // Shifting right by 8 divides byte counts by 256 so they fit the int range of the bar; for
        // example, a 1,073,741,824-byte total gives a maximum of 4,194,304.
        _uiProgressBar.setMax((int)(progress.mOverallTotal >> 8));
        _uiProgressBar.setProgress((int)(progress.mOverallProgress >> 8));
        // Integer percentage, for example 536,870,912 of 1,073,741,824 bytes gives 50%.
        _uiProgressPercent.setText(Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%");
        _uiProgressFraction.setText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));
    }
}
