/*
 * Handles a tap on the flight-number button. It fetches the current order's flight-status URL on
 * an IO thread and, if one is returned, opens FlightStatusActivity with it. The button stays
 * disabled until the result is delivered on the main thread, so repeated taps don't start parallel
 * requests.
 */
package com.mellabex.driverslibrary;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.mellabex.driverslibrary.utils.ServerCommunications;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class FlightNumberClickListener implements View.OnClickListener{

    final CurrentJobDetailsActivity activity;
    final Button btnFlightNumber;

    FlightNumberClickListener(CurrentJobDetailsActivity activity, Button btnFlightNumber){
        this.activity = activity;
        this.btnFlightNumber = btnFlightNumber;
    }

    @Override
    public void onClick(View v) {
        btnFlightNumber.setEnabled(false);
        // onErrorReturn turns any exception from the server call into a single null item. This
        // means the subscriber below still runs and re-enables the button on failure.
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                String flightURL = ServerCommunications.getFlightStatusUrl(activity.mOrder.getId());
                subscriber.onNext(flightURL);
                subscriber.onCompleted();
            }
        }).onErrorReturn(throwable -> null).
                subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(flightNumberURL -> {
                    btnFlightNumber.setEnabled(true);
                    // A null result from a failed call and an empty string both mean "no status"
                    // and lead to the toast.
                    if(flightNumberURL!=null && !"".equals(flightNumberURL)){
                        Intent intent = new Intent(activity, FlightStatusActivity.class);
                        intent.putExtra("FLIGHT_NUMBER_URL", flightNumberURL);
                        intent.putExtra("FLIGHT_NUMBER", activity.mOrder.getFlightNumber());
                        activity.startActivity(intent);
                    }
                    else{
                        Toast.makeText(activity, "Flight status not available",
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
