/*
 * Lets the user pick a sleep delay in hours and minutes and hands it to the shared
 * ConfigSingleton, which owns the real timer. A local CountDownTimer only displays the time left
 * as HH:MM:SS. The Start/Stop button's label holds the state: hidePickers sets Stop and shows the
 * countdown, while showPickers sets Start and shows the pickers. When the view is recreated while
 * the singleton still has a timer, the display restarts from the singleton's remaining time.
 */
package com.ralrator.radio2;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

/*
*  Фрагмент таймера сна. Пользователь выбирает число часов (0-23) и минут (0-59),
* которые переводятся в миллисекунды и передаются в ConfigSingleton; пока таймер запущен,
* вместо выбора времени отображается оставшееся время в формате ЧЧ:ММ:СС.
*
*  Используемые средства:
*  - ConfigSingleton: хранение и запуск таймера сна, данные об оставшемся времени;
*  - NumberPicker: виджет для выбора часов и минут пользователем вручную.
*
*/

public class SleepFragment extends Fragment {

    View v;
    /**
     * Drives only the display. It is nulled when it finishes, so onDestroyView skips it.
     */
    CountDownTimer countDownTimer;
    TextView sleepTimer;
    NumberPicker hours, minutes;
    TextView hourText, minuteText;
    Button timerBtn;
    ConfigSingleton config;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.sleep, container, false);

        this.hours = v.findViewById(R.id.hourPicker);
        this.minutes = v.findViewById(R.id.minutePicker);

        this.hourText = v.findViewById(R.id.hourText);
        this.minuteText = v.findViewById(R.id.minuteText);

        this.hours.setMinValue(0);
        this.hours.setMaxValue(23);
        // With wrapping off, the wheel stops at 0 and 23 instead of jumping across.
        this.hours.setWrapSelectorWheel(false);

        this.minutes.setMinValue(0);
        this.minutes.setMaxValue(59);
        this.minutes.setWrapSelectorWheel(false);

        this.sleepTimer = v.findViewById(R.id.sleepTimerView);
        this.timerBtn = v.findViewById(R.id.sleepTimerBtn);

        this.config = ConfigSingleton.getInstance();

        // A singleton timer that still exists means a delay is already running, so the countdown
        // resumes from what is left instead of offering the pickers.
        if (this.config.getCountDownTimer() != null){
            hidePickers();
            startTimer(this.config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The label doubles as the state flag: "Stop" means a countdown is showing.
                if (timerBtn.getText().toString().equals("Stop")){
                    showPickers();

                    // Both timers are cancelled: the singleton's ends the sleep delay, and the
                    // local one stops the display.
                    config.cancelCountDownTimer();

                    countDownTimer.cancel();
                } else {
                    hidePickers();

                    showMsg();

                    // Example: 1 hour and 30 minutes gives 3,600,000 + 1,800,000 = 5,400,000 ms,
                    // and the same value starts the display. With both pickers at 0 the value is
                    // 0, and the display finishes at once and brings the pickers back.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());

                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }

        });

        return v;
    }

    private void startTimer(long val){

        countDownTimer = new CountDownTimer(val, 1000) {
            public void onTick(long millisUntilFinished) {
                // Whole hours, then the minutes and seconds left over. For example, 5,400,000 ms
                // gives 1 h, 90 − 60 = 30 min and 5,400 − 5,400 = 0 s, shown as 01:30:00.
                String hms = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                                - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                sleepTimer.setText(hms);
            }

            public void onFinish() {
                // Cleared so that onDestroyView does not cancel a timer that has already finished.
                countDownTimer = null;

                showPickers();
            }
        }.start();

    }

    private void hidePickers(){
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers(){
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    public void showMsg(){
        AlertDialog.Builder adb=new AlertDialog.Builder(getContext());
        adb.setTitle("Sleep Timer Set");
        adb.setMessage("Your sleep timer has been set.");
        // The empty listener relies on the dialog closing itself when its button is pressed.
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}});
        AlertDialog alert = adb.create();
        alert.show();
    }

    /**
     * The display timer writes into this view, so it ends with it; onCreateView starts a new one
     * while the singleton's timer runs.
     */
    @Override
    public void onDestroyView() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only defers to the superclass.
        super.onConfigurationChanged(newConfig);
    }
}
