/*
 * Sells and restores the ad-removal purchase through the Play in-app billing service, version 3.
 * onCreate binds the service, and connection fills billingService later, so both buttons work only
 * once it has connected. The purchase button starts the buy intent under requestCode, and
 * onActivityResult checks the result. On success it stores "rma" in preferences, sets the
 * NicoidUtils ad-removed flag and returns to the top activity when the thank-you dialog closes.
 * The restore button asks for owned items and sets the same flags if "nicoid_remove_ad" is among
 * them; onDestroy unbinds the service.
 */
package com.ralnevex.nicoid;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class NicoidInAppBillingActivity extends NicoidActivity {
	IInAppBillingService billingService;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Ties the result of the buy flow back to the check in onActivityResult.
	 */
	private int requestCode = 25252;

    public void onActivityResult(int rCode, int resultCode, Intent data)
    {
    	// リクエストコード一致確認
        if( rCode == requestCode ){
        	// Pending Intent からの返り値確認
            int response = data == null ? -1 : data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
 
            // 正常とれたかどうかチェック
            if( resultCode == RESULT_OK && response == 0 ){
            	//新規登録
				prefsEditor.putBoolean("rma", true);
				// Both the saved preference and the in-memory flag are set, so ads stay off now
				// and after a restart.
				prefsEditor.commit();
            	NicoidUtils.setAdRemoved(true);
            	AlertDialog.Builder builder = new AlertDialog.Builder( this );
            	builder.setMessage("ご購入いただきありがとうございます。\n今後ともnicoidをよろしくお願い致します。");
            	builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            		}
            	});
            	AlertDialog dlg = builder.create();
            	dlg.setCanceledOnTouchOutside(false);
				// Navigation happens on dismiss, so the close button and the back key both lead to
				// the top activity; CLEAR_TOP removes the activities above an existing top
				// instance.
				dlg.setOnDismissListener(new AlertDialog.OnDismissListener() {
					public void onDismiss(DialogInterface d) {
						Intent it = new Intent(NicoidInAppBillingActivity.this, NicoidTopActivity.class);
						it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						startActivity(it);
					}
				});
            	dlg.show();
            } else {
            	NicoidUtils.showErrorToast("購入をキャンセルしました" , this);
            }
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_in_bill);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
		
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	    // Service binding needs an explicit package on Android 5.0 and later, where implicit
	    // service intents are rejected.
	    serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

		final Button purchaseButton = (Button)findViewById(R.id.button1);
		if(NicoidUtils.isAdRemoved()){
			purchaseButton.setEnabled(false);
			purchaseButton.setText("購入済み");
		}
		purchaseButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// If the service is not yet connected, billingService is null; the exception
					// is caught and shown as the start-of-purchase error toast.
					Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName()
							, "nicoid_remove_ad", "inapp", "");
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					startIntentSenderForResult(
							  pendingIntent.getIntentSender(), requestCode, new Intent(),
							  Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
				} catch (Exception e) {
					NicoidUtils.showErrorToast("購入処理開始時にエラーが発生しました" , NicoidInAppBillingActivity.this);
					e.printStackTrace();
				}
			}
		});
		final Button button2 = (Button)findViewById(R.id.button2);
		button2.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NicoidUtils.setAdRemoved(null);
				try {
					Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", (String)null);
					int response = ownedItems.getInt("RESPONSE_CODE");
					if (response == 0) {
						// The two lists run in parallel: index i in the item list is the product
						// id of the purchase data at index i.
						ArrayList purchaseDataList=
							ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						ArrayList purchaseDataList1=
							ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						
						// Every owned entry is scanned; any match disables the button and saves
						// the same flags as a new purchase.
						for (int i = 0; i < purchaseDataList1.size(); ++i) {
							if (!purchaseDataList.get(i).equals("nicoid_remove_ad")) continue;
							purchaseButton.setEnabled(false);
							purchaseButton.setText("購入済み");
							NicoidUtils.setAdRemoved(true);
			    			prefsEditor.putBoolean("rma", true);
			    			prefsEditor.commit();
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// The toast and the jump back to the top activity depend only on the flag after
				// the query; a failed query falls through to the failure toast.
				if (NicoidUtils.isAdRemoved()) {
					NicoidUtils.showErrorToast("復元しました" , NicoidInAppBillingActivity.this);
					Intent it = new Intent(NicoidInAppBillingActivity.this, NicoidTopActivity.class);
					it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivity(it);
				} else
					NicoidUtils.showErrorToast("購入情報を確認できませんでした" , NicoidInAppBillingActivity.this);
			}
		});
	}
	
	
	/**
	 * billingService is null until the service connects and again after a disconnect.
	 */
	ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			billingService = IInAppBillingService.Stub.asInterface(service);
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}
	};
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only when a service instance was received.
        if (billingService != null) {
            unbindService(connection);
        }
    }
}
