/*
 * Looks up a user by the typed username and, on success, opens that user's profile on top of this
 * page. Keyboard handling follows visibility: maybeShowKeyboard runs on resume, on pause and
 * whenever the pager changes the user-visible hint. When the page is both resumed and visible, it
 * focuses the field, shows the keyboard and wires the editor action and the button to
 * findByUsername; otherwise it hides the keyboard. findByUsername trims the text and calls the
 * API, and each callback acts only while the view still exists.
 */
package com.eldevan.genesis.app.activity.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.handlers.user.UserProfileHandler;
import com.eldevan.genesis.app.api.models.UserProfile;
import com.eldevan.genesis.app.utils.Utils;
import com.eldevan.genesis.app.utils.log.HootLogger;
import com.eldevan.genesis.app.widget.HootFragment;

import java.util.Arrays;

import org.apache.http.client.HttpResponseException;

public class FindByUsernameFragment extends HootFragment {
    private static final HootLogger Log = HootLogger.forClass(FindByUsernameFragment.class);

    // Tracks whether the fragment is between onResume and onPause,
    // similar to Fragment#isResumed().
    private volatile boolean isActivityActive = false;

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.find_by_username, container, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager can call this before the fragment has an activity or a view, which is why
        // maybeShowKeyboard checks both for null.
        maybeShowKeyboard();
    }

    private void maybeShowKeyboard() {
        final boolean fragmentIsVisible = isActivityActive && getUserVisibleHint();
        if (fragmentIsVisible) {
            final Activity activity = getActivity();
            if (activity != null) {
                final View view = getView();
                if (view != null) {
                    final EditText usernameEditText = (EditText) view.findViewById(R.id.username_to_lookup);
                    usernameEditText.requestFocus();
                    // The keyboard is requested 300 ms after focus, using the activity captured
                    // now rather than calling getActivity again later.
                    usernameEditText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final InputMethodManager imm = (InputMethodManager) activity.getApplicationContext()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(usernameEditText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }, 300);
                    // Listeners are set again each time the page becomes visible; each setter
                    // replaces the previous listener, so repeats do not stack handlers.
                    usernameEditText.setOnEditorActionListener(
                            Utils.getEditTextCompletedFieldsOnEditorActionListener(activity, Arrays.asList(R.id.username_to_lookup),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            findByUsername();
                                        }
                                    }
                            ));
                    view.findViewById(R.id.find_contact_by_username).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            findByUsername();
                        }
                    });
                }
            }
        } else {
            // Covers both pausing and swiping away to another page.
            hideKeyboard();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isActivityActive = true;
        maybeShowKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        isActivityActive = false;
        maybeShowKeyboard();
    }

    private void hideKeyboard() {
        final Activity activity = getActivity();
        if (activity != null) {
            final InputMethodManager inputManager = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus is null when no view has focus, and then there is no window token to
            // hide the keyboard from.
            if (activity.getCurrentFocus() != null) {
                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
            if (viewExists()) {
                getView().findViewById(R.id.username_to_lookup).clearFocus();
            }
        }
    }

    private void findByUsername() {
        hideKeyboard();
        // Assumes the view exists; both callers are listeners attached to views inside it.
        final EditText editText = ((EditText) getView().findViewById(R.id.username_to_lookup));

        final String username = editText.getText().toString();
        // Only outer spaces are removed, so "  bob " is sent as "bob"; an empty field is sent as
        // an empty string.
        HootApiClient.getUserProfile(getActivity(), username.trim(), new UserProfileHandler() {
            @Override
            public void handleUnknownException(Throwable e) {
                // A failure other than not-found or a lost connection is told while the view exists.
                if (viewExists()) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.unknown_errors), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void handleNotFound(HttpResponseException e) {
                // The response can arrive after the view is destroyed, so each callback checks
                // before touching the UI.
                if (viewExists()) {
                    handleUsernameNotFound();
                }
            }

            @Override
            public void handleSuccess(UserProfile userProfile) {
                if (viewExists()) {
                    // Opens the profile with the username returned by the server rather than the
                    // typed text.
                    showProfile(userProfile.getUsername());
                }
            }
        });
    }

    private void handleUsernameNotFound() {
        final Context ctxt = getActivity();
        Toast.makeText(ctxt, getResources().getString(R.string.notfound_username), Toast.LENGTH_SHORT).show();
    }

    private void showProfile(String username) {
        final Optional <String> optUsername = Optional.of(username);
        final Fragment profileFragment = ProfileFragment.newInstance(optUsername);

        final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // add rather than replace keeps this page underneath, and the back-stack entry lets Back
        // remove the profile.
        fragmentTransaction.add(R.id.find_container, profileFragment);
        fragmentTransaction.addToBackStack(null);

        // Allows the commit even after the activity has saved its state, which a late response can
        // cause; such a transaction may be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
    }
}
