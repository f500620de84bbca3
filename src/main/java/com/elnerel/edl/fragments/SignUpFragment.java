/*
 * Registers a new QuickBlox user from a four-field form, then signs that user in and either closes
 * the host activity or opens the comments list for the episode passed in. onCreate starts an
 * anonymous session. The button handler checks the form, shows a progress dialog and calls
 * checkSessionAvailability, which waits on a worker thread for the session and then calls
 * createAccount. The sign-up callback chains into sign-in. On success the login and password go
 * into default shared preferences under the same keys SigninFragment writes.
 */
package com.elnerel.edl.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elnerel.edl.R;
import com.elnerel.edl.activities.CommentsListActivity;
import com.elnerel.edl.constants.Helper;
import com.elnerel.edl.controller.CommentsManager;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.List;

public class SignUpFragment extends Fragment {
    Context mContext;
    SharedPreferences mSharedPreferences;

    /**
     * Episode id read from the arguments; an empty value makes the screen close after sign-in
     * instead of opening the comments list.
     */
    private String mEpisodeID;

    private EditText mUserName;
    private EditText mPassword;
    private EditText mEmail;
    private EditText mFullName;

    private Button mCreateAccountBT;

    /**
     * Each dialog is created when its step starts, on the click or in the sign-up success
     * callback, and dismissed in the matching QuickBlox callback.
     */
    private ProgressDialog creatingAccountDialog;
    private ProgressDialog signingInDialog;

    /**
     * Stores the id in the arguments bundle under the key onCreate reads back, so the value
     * survives re-creation of the fragment.
     */
    public static SignUpFragment newInstance(String mId) {
        Bundle args = new Bundle();
        args.putString("com.edl.app.episodeId",mId);
        SignUpFragment fragment = new SignUpFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mEpisodeID = getArguments().getString("com.edl.app.episodeId");

        // Preferences are fetched here because the sign-up success callback later writes the
        // signed-in flag, login and password into them.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        //create an anonymous session
        QBAuth.createSession(new QBEntityCallbackImpl<QBSession>() {});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.new_account_fragment, container, false);

        mUserName = (EditText) v.findViewById(R.id.newAccountUserNameET);
        mPassword = (EditText) v.findViewById(R.id.newAccountPasswordET);
        mEmail = (EditText) v.findViewById(R.id.newAccountEmailET);
        mFullName = (EditText) v.findViewById(R.id.newAccountFullNameET);
        mCreateAccountBT = (Button) v.findViewById(R.id.newAccountCreateButton);
        mCreateAccountBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only user name, full name and email must be non-empty; the password is passed on
                // as typed. The dialog is shown before the background wait starts, so it covers
                // both the wait and the sign-up request.
                if (mUserName.getText().toString().length() != 0
                        && mFullName.getText().toString().length() != 0
                        && mEmail.getText().toString().length() != 0) {
                    creatingAccountDialog = ProgressDialog.show(mContext, mContext.getResources().getString(R.string.please_wait),
                            mContext.getResources().getString(R.string.creatingAccount));


                    checkSessionAvailability(mUserName.getText().toString(),
                            mPassword.getText().toString(),
                            mFullName.getText().toString(),
                            mEmail.getText().toString());
                } else {
                    Toast.makeText(mContext, R.string.completeFormPlease, Toast.LENGTH_SHORT).show();
                }
            }
        });

        return  v;
    }

    /**
     * Starts the worker only when Helper.isOnline reports a connection; otherwise a long toast is
     * shown and nothing else happens.
     */
    public void checkSessionAvailability(String user, String pass, String fullName, String email){
        if(Helper.isOnline(mContext)) {

            // Copies the parameters into final locals so the anonymous Runnable can capture them.
            final String userName = user, password = pass, name = fullName, userEmail = email;

            //wait up to 10 times for 2 seconds for the session, then try to create the account
            new Thread(new Runnable() {
                // Counts completed sleeps: ten sleeps of 2000 ms cap the wait at about 20 seconds,
                // after which createAccount runs whether or not a session exists.
                int attempts = 0;
                @Override
                public void run() {
                    // Prepares a Looper for this worker thread so code running on it that needs a
                    // message queue, such as showing a Toast, can work.
                    Looper.prepare();
                    while (!CommentsManager.getCommentsManager(mContext).sessionIsCreated() && attempts < 10) {
                        try {
                            Thread.sleep(2000);
                            attempts++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    createAccount(userName, password, name, userEmail);

                    // Looper.loop processes this thread's message queue and does not return until
                    // the Looper is quit, so the thread stays alive after createAccount returns.
                    Looper.loop();
                }
            }).start();
        }else {
            Toast.makeText(mContext, getString(R.string.networkNotAvailable), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a QBUser from login and password, adds full name and email, and calls QBUsers.signUp.
     * The same usr object is reused for the follow-up sign-in, so the typed password is sent
     * again.
     */
    public void createAccount(String user, String pass, String fullName, String email){

        final String userName = user, password = pass;
        final QBUser usr = new QBUser(userName, password);
        usr.setFullName(fullName);
        usr.setEmail(email);

        QBUsers.signUp(usr, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onError(List<String > errors) {
                // Closes the dialog opened by the click handler, toasts only the first error
                // message and logs the whole list.
                creatingAccountDialog.dismiss();

                Toast.makeText(mContext, errors.get(0), Toast.LENGTH_SHORT).show();
                Log.e("Errors", errors.toString());
            }

            @Override
            public void onSuccess(QBUser user, Bundle args) {

                // Marks the user as signed in. It stores the login returned by the server but the
                // password as typed, because the result is not used as a source for it.
                mSharedPreferences.edit().putBoolean("userIsSignedIn", true).apply();

                String userLogin = user.getLogin();
                String userFullName = user.getFullName();

                mSharedPreferences.edit().putString("userName", userLogin).apply();
                mSharedPreferences.edit().putString("password", password).apply();

                Toast.makeText(getActivity(), "Registration was successful " + userFullName,
                        Toast.LENGTH_SHORT).show();
                Log.d("Registration was successful", "user: " + userLogin);

                // The creating-account dialog is swapped for a signing-in dialog, which the inner
                // callbacks dismiss on either outcome.
                creatingAccountDialog.dismiss();
                signingInDialog = ProgressDialog.show(mContext, mContext.getResources().getString(R.string.please_wait),
                        mContext.getResources().getString(R.string.signingIn));
                //will start new activity and dismissDialog
                QBUsers.signIn(usr, new QBEntityCallbackImpl<QBUser>() {
                    @Override
                    public void onError(List<String > errors) {
                        signingInDialog.dismiss();
                        Toast.makeText(mContext, errors.get(0), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(QBUser user, Bundle args) {
                        signingInDialog.dismiss();
                        // Example: after newInstance("") this finishes the activity, while after
                        // newInstance("42") it starts CommentsListActivity with extra
                        // com.edl.app.episodeId set to 42.
                        if (mEpisodeID.equals("")) {
                            //no episode given: just close this screen
                            getActivity().finish();
                        } else {
                            Intent notes = new Intent(mContext, CommentsListActivity.class);
                            notes.putExtra("com.edl.app.episodeId", mEpisodeID);
                            mContext.startActivity(notes);
                        }
                    }
                });

            }
        });
    }
}
