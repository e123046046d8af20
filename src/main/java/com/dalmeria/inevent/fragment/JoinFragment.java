/*
 * Lets a user sign up with nothing but a display name: it checks the name, makes a throwaway
 * username and a random password, and posts a create request on the default EventBus. The fragment
 * is registered on the bus between onCreate and onDestroy, so it receives the reply even if it is
 * paused meanwhile. On a successful reply it posts a device-binding event, refreshes the new person
 * against the current event if there is one, stores them as the authenticated user and restarts
 * into MainActivity. Failures show a snackbar. The progress dialog opened by the request is closed
 * by whichever reply handler runs.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.service.PersonService;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class JoinFragment extends Fragment {

    /**
     * The host activity, cast when the view is created; any host other than SignInActivity would
     * throw a ClassCastException there.
     */
    private SignInActivity mainActivity = null;
    private EditText editName;
    /**
     * Created anew on each join attempt and null before the first one, which is why both reply
     * handlers check it before dismissing.
     */
    private ProgressDialog dialog = null;
    private CompanyTool companyTool = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (SignInActivity) getActivity();
        companyTool = GlobalContents.getCompanyTool(getActivity());
        final View rootView = inflater.inflate(R.layout.fragment_join, container, false);
        TextView textTerms = (TextView) rootView.findViewById(R.id.textTerms);
        // Reacts only to ACTION_UP, so one tap opens the agreement URL from companyTool once
        // instead of once per touch phase.
        textTerms.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ret = true;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(companyTool.getAgreement(mainActivity)));
                    mainActivity.startActivity(browserIntent);
                }
                return ret;
            }
        });
        Button buttonJoin = (Button) rootView.findViewById(R.id.buttonJoin);
        editName = (EditText) rootView.findViewById(R.id.editName);
        buttonJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleJoinOperation();
            }
        });
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the unregister in onDestroy, so PersonCreatedEvent and PersonErrorEvent reach
        // this fragment even if it is paused while the request is in flight.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    private void handleJoinOperation() {
        // A name shorter than five characters, e.g. "Ana" with 3, gets an inline error, and no
        // request or dialog follows.
        if(editName.getText().toString().length() < 5) {
            editName.setError(getString(R.string.errUsernameInvalid));
        } else {
            Date date = new Date();
            // The username is "u_" followed by the current millisecond timestamp. The password is
            // "p_" followed by 130 random bits written in base 32, which is at most 26 digits
            // because 130 / 5 = 26.
            String username = "u_" + date.getTime(), password = "p_" + new BigInteger(130, new SecureRandom()).toString(32);
            EventBus.getDefault().post(new PersonService.PersonCreateEvent(editName.getText().toString(), username, password));
            // The dialog opens after the request is posted and cannot be closed by touching
            // outside it; only onPersonCreated or onPersonError dismisses it.
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.progress_please_wait));
            dialog.setIndeterminate(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonCreated(PersonService.PersonCreatedEvent ev) {
        if(dialog != null) { //Caso a joinActivity não estiver "pausada", fecha o dialog
            dialog.dismiss();
        }
        if(ev.response.isSuccessful() && ev.response.body() != null) { //Cadastro executado com sucesso.
            // Device binding is posted with the returned person before that person is refreshed
            // and stored locally.
            EventBus.getDefault().post(new PersonService.BindDeviceEvent(ev.response.body(), getActivity()));
            ContentHelper ch = ContentHelper.getContentHelper(mainActivity);
            Person authenticatedPerson = ev.response.body();
            GlobalContents globalContents = GlobalContents.getGlobalContents(mainActivity);
            Event event = globalContents.getCurrentEvent();
            // The person is refreshed against the event only when one is selected; otherwise they
            // are stored exactly as the server returned them.
            if(event != null) {
                authenticatedPerson.refresh(event, mainActivity);
            }
            ch.insertAuthenticatedUser(authenticatedPerson, mainActivity);
            Intent intent = new Intent(mainActivity, MainActivity.class);
            // CLEAR_TOP with NEW_TASK, followed by finish(), starts MainActivity and removes this
            // sign-in screen, so Back does not return to it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainActivity.startActivity(intent);
            mainActivity.finish();
        } else { //Erros possíveis: usuário existe/nome vazios
            // 406 and 409 produce specific messages; any other failing code shows the generic
            // network-error message.
            switch (ev.response.code()) {
                case 406:
                    SnackbarHelper.make(getView(), R.string.toastUsernameAlreadyExists);
                    break;
                case 409:
                    SnackbarHelper.make(getView(), R.string.toastEmptyFields);
                    break;
                default:
                    SnackbarHelper.make(getView(), R.string.toastNetworkError);
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonError(PersonService.PersonErrorEvent ev) {
        if(dialog != null) {
            dialog.dismiss();
        }
        // Every PersonErrorEvent gets the same network-error snackbar, whatever it contains.
        SnackbarHelper.make(getView(), R.string.toastNetworkError);
    }
}
