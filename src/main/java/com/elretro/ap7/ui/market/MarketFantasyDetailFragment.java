/*
 * Shows a market item's description and lets the user report it. setData stores the item and fills
 * the text if the view exists. The report button opens a dialog of three reasons and sends the
 * chosen one to the repository, then shows a thank-you dialog on success. The single kept
 * Disposable is disposed when the fragment is destroyed.
 */
package com.elretro.ap7.ui.market;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elretro.ap7.R;
import com.elretro.ap7.data.repositories.market.MarketRepo;
import com.elretro.ap7.di.Injector;
import com.elretro.ap7.dto.dtoMarketItem;
import com.elretro.ap7.models.response.ResponseReport;
import com.elretro.ap7.ui.BaseFragment;

import io.reactivex.MaybeObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class MarketFantasyDetailFragment extends BaseFragment {

    private MarketRepo repoMarket;
    private Disposable disposable;

    private TextView txtDescription;

    private dtoMarketItem item;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_market_fantasy_detail, container, false);
        repoMarket = Injector.getMarketRepo(getContext());
        txtDescription = (TextView) view.findViewById(R.id.txtDescription);
        view.findViewById(R.id.btnReport).setOnClickListener(v -> showReportDialog());
        return view;
    }

    /**
     * If this is called before onCreateView, the item is still stored but the text is not set,
     * because txtDescription is null.
     */
    public void setData(final dtoMarketItem item) {
        this.item = item;
        if (txtDescription != null) {
            txtDescription.setText(item.getDescription());
        }
    }

    private void showReportDialog() {
        // With no item set there is nothing to report, so the dialog is not shown.
        if (item == null) {
            return;
        }

        // The order of these labels matters, because the reason sent is the tapped index as a
        // string; for example, tapping spam sends "1".
        final CharSequence[] items = {getString(R.string.abuse), getString(R.string.spam), getString(R.string.offensive)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(items, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                // The parameter named item shadows the field, so the field is reached through the
                // outer-class reference.
                report(MarketFantasyDetailFragment.this.item.getIdentifier(), String.valueOf(item));
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void report(final String identifier, final String reason) {
        repoMarket.reportMarket(identifier, reason).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new MaybeObserver<ResponseReport>() {

            @Override
            public void onSubscribe(Disposable d) {
                // Only the latest subscription is kept; a new report replaces the reference to the
                // previous one.
                disposable = d;
            }

            @Override
            public void onSuccess(ResponseReport response) {
                // Failed responses and errors show nothing to the user.
                if (response.isSuccessful()) {
                    new AlertDialog.Builder(getContext()).setTitle("").setMessage(getString(R.string.thank_you_we_will_look_into_it)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }
            }

            @Override
            public void onError(Throwable e) {}

            @Override
            public void onComplete() {}
        });
    }

    /**
     * Disposing stops delivery so no dialog is built after the fragment is destroyed; the field is
     * set to null so a second call does nothing.
     */
    private void close() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }
}
