/*
 * Signs an existing QuickBlox user in with a user name and password, stores the credentials in
 * default shared preferences, then closes the host activity or opens the comments list for the
 * episode passed in. The sign-in button shows a progress dialog and calls signIn directly. The
 * sign-up button passes the episode id on to SignUpActivity. The opt-out text records that the
 * user was asked and closes the screen. checkSessionAvailability polls CommentsManager for a
 * session on a worker thread before calling signIn, and shows an error if none appears within ten
 * tries.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elnerel.edl.R;
import com.elnerel.edl.activities.CommentsListActivity;
import com.elnerel.edl.activities.SignUpActivity;
import com.elnerel.edl.constants.Helper;
import com.elnerel.edl.controller.CommentsManager;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.List;

public class SigninFragment extends Fragment {

    SharedPreferences mSharedPreferences;
    Context mContext;

    /**
     * Episode id to open after sign-in; an empty value means the screen just closes.
     */
    private String mEpisodeID;

    private Button mSigninButton;
    private Button mSignupButton;

    private EditText userNameET;
    private EditText passwordET;

    private TextView mDontNeedAccount;

    private ProgressDialog mSigninProgress;

    /**
     * Puts the id under the same argument key that SignUpFragment and the comments activity's
     * intent extra use.
     */
    public static SigninFragment newInstance(String mId) {
        Bundle args = new Bundle();
        args.putString("com.edl.app.episodeId",mId);
        SigninFragment fragment = new SigninFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        mEpisodeID = getArguments().getString("com.edl.app.episodeId");

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.signin_fragment, container, false);

        userNameET = (EditText) v.findViewById(R.id.signinUserNameField);
        passwordET = (EditText) v.findViewById(R.id.signinPasswordField);

        mSigninButton = (Button) v.findViewById(R.id.signinButton);
        mSigninButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is shown before the request and is dismissed only by the signIn
                // callbacks. No field is checked for emptiness here, so empty values go straight
                // to QBUsers.signIn.
                mSigninProgress = ProgressDialog.show(mContext, mContext.getResources().getString(R.string.please_wait),
                        mContext.getResources().getString(R.string.signingIn));

                String userName = userNameET.getText().toString();
                String pass = passwordET.getText().toString();

                QBUser user = new QBUser(userName, pass);
                signIn(user, userName, pass);
            }
        });

        mSignupButton = (Button) v.findViewById(R.id.signupButton);
        mSignupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the same episode id on, so a user who registers instead ends up at the
                // same place after signing in.
                Intent createAccount = new Intent(getActivity(), SignUpActivity.class);
                createAccount.putExtra("com.edl.app.episodeId", mEpisodeID);
                mContext.startActivity(createAccount);
            }
        });

        mDontNeedAccount = (TextView) v.findViewById(R.id.signinDontNeedAccountTV);
        mDontNeedAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records under askedUserAboutAccountAlready that the user declined, before
                // finishing the activity.
                mSharedPreferences.edit().putBoolean("askedUserAboutAccountAlready", true).apply();
                getActivity().finish();
            }
        });


        return v;
    }

    /**
     * Parameters are final so the worker Runnable can capture them.
     */
    public void checkSessionAvailability(final QBUser user,final String userName, final String pass){
        if(Helper.isOnline(mContext)) {

            //wait up to 10 times for 2 seconds for the session; sign in if it exists, otherwise show an error
            new Thread(new Runnable() {
                // Ten sleeps of 2000 ms bound the wait to about 20 seconds; an interrupted sleep
                // is logged but not counted.
                int attempts = 0;
                @Override
                public void run() {
                    // Gives the worker thread a Looper so the Toast shown from it in the error
                    // branch has a message queue.
                    Looper.prepare();
                    while (!CommentsManager.getCommentsManager(mContext).sessionIsCreated() && attempts < 10) {
                        try {
                            Thread.sleep(2000);
                            attempts++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // The session is checked again because the loop also ends after the tenth
                    // attempt with no session; only a live session leads to signIn.
                    if (CommentsManager.getCommentsManager(mContext).sessionIsCreated()) {
                        signIn(user, userName, pass);
                    } else {
                        Toast.makeText(mContext, getString(R.string.signin_error_msg), Toast.LENGTH_LONG).show();
                    }

                    // Runs this thread's message queue and does not return until the Looper is
                    // quit, so the worker thread keeps running.
                    Looper.loop();
                }
            }).start();
        }else {
            Toast.makeText(mContext, getString(R.string.networkNotAvailable), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The login and password saved to preferences are the strings typed into the form, not values
     * read back from result.
     */
    private void signIn(QBUser user, final String userName,  final String pass){
        QBUsers.signIn(user, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser result, Bundle params) {
                super.onSuccess(result, params);

                mSharedPreferences.edit().putBoolean("userIsSignedIn", true).apply();
                mSharedPreferences.edit().putString("userName", userName).apply();
                mSharedPreferences.edit().putString("password", pass).apply();
                // Both branches dismiss the dialog, then either finish the activity or start
                // CommentsListActivity with the episode id.
                if (mEpisodeID.equals("")) {
                    //no episode given: just close this screen
                    mSigninProgress.dismiss();
                    getActivity().finish();
                } else {
                    Intent notes = new Intent(mContext, CommentsListActivity.class);
                    notes.putExtra("com.edl.app.episodeId", mEpisodeID);
                    mSigninProgress.dismiss();
                    mContext.startActivity(notes);
                }
            }

            @Override
            public void onError(List<String> errors) {
                super.onError(errors);
                // Closes the dialog opened by the click handler and shows only the first error
                // message.
                mSigninProgress.dismiss();
                Toast.makeText(mContext, errors.get(0), Toast.LENGTH_LONG).show();
            }
        });


    }
}
