/*
 * Ends a task successfully by starting the exit screen and finishing the current activity. The
 * message comes from the SUCCESS_MESSAGE global or task parameter and falls back to a string
 * resource. When the "delayed" parameter is "true", the screen gets a delayed title, a warning
 * layout, and either the parameters' own message or a delayed default. The return URL and payment
 * id of the automaton's task go along as extras.
 */
package com.torsania.khenshin.automaton.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.KhenshinConstants;
import com.torsania.khenshin.R;
import com.torsania.khenshin.activities.ExitActivity;
import com.torsania.khenshin.automaton.Parameters;

public class SuccessAction extends Action {
	private final String TAG = SuccessAction.class.getSimpleName();
	
	public SuccessAction(Khenshin khenshin, Context context){
		super(khenshin, context);
	}

	@Override
	public void doAction(Parameters parameters) {
		setParameters(parameters);
		
		khenshin.hideProgressDialog();
		
		Activity activity = khenshin.getCurrentActivity();

		Intent intent = new Intent(activity, ExitActivity.class);
		// In the delayed case this extra is replaced below, so this message only shows for an
		// immediate success.
		String message = khenshin.getGlobalParameterOrParameter("SUCCESS_MESSAGE");		
		if(message == null){
			message = this.getString(R.string.paymentSuccessMessage);
		}
		intent.putExtra(KhenshinConstants.EXTRA_MESSAGE, message);
		
		// Only the exact string "true" counts; any other value, including null, gives a normal
		// success screen.
		Boolean isDelayedSuccess = "true".equals(parameters.get("delayed"));
		if(isDelayedSuccess){
			intent.putExtra(KhenshinConstants.EXTRA_TITLE, this.getString(R.string.paymentSucessDelayedTitle));
			if(parameters.hasMessage()){
				intent.putExtra(KhenshinConstants.EXTRA_MESSAGE, parameters.getMessage());
			}else{
				intent.putExtra(KhenshinConstants.EXTRA_MESSAGE, this.getString(R.string.paymentSuccessDelayedMessage));
			}
			
			intent.putExtra(KhenshinConstants.EXTRA_LAYOUT_RESOURCE, R.layout.khenshin_process_warning);
		}
		
		intent.putExtra(KhenshinConstants.EXTRA_INTENT_URL, getAutomaton().task.returnUrl);
		intent.putExtra(KhenshinConstants.EXTRA_PAYMENT_ID, getAutomaton().task.paymentExternalId);
		// The flag passes the current activity's result target on to ExitActivity, so the current
		// activity can be finished right after without losing the result.
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		activity.startActivity(intent);
		activity.finish();
	}	
}
