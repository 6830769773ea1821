/*
 * Lets the user pick the interface language with two radio buttons, each of which can also be
 * chosen by tapping its surrounding row. The stored "language" preference (default "ru") sets the
 * first check. A later change asks for confirmation in a dialog. On OK the choice is saved and the
 * hosting activity is recreated under the new locale. The two buttons are kept mutually exclusive
 * by their own listeners.
 */
package kg.honor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.util.Locale;

public class SettingsFragment extends Fragment {

    private View rootView;
    private Context mContext;
    SharedPreferences prefs;

    RadioButton mRadioRu;
    RadioButton mRadioEn;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fr_settings, container, false);
        mContext = getActivity();
        prefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);


        mRadioRu = rootView.findViewById(R.id.radio_1);
        mRadioEn = rootView.findViewById(R.id.radio_2);

        // The first check is set before the change listeners below are attached, so opening the
        // screen never brings up the confirmation dialog.
        final String lang = prefs.getString("language", "ru");
        if (lang.equals("ru")) {
            mRadioRu.setChecked(true);
        } else {
            mRadioEn.setChecked(true);
        }




        rootView.findViewById(R.id.layout_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the row of the option already checked does nothing. Otherwise the other
                // button is cleared and this one checked, which fires the change listener on
                // mRadioRu.
                if (mRadioRu.isChecked()) return;
                mRadioEn.setChecked(false);
                mRadioRu.setChecked(true);
            }
        });

        rootView.findViewById(R.id.layout_2).setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {
                if (mRadioEn.isChecked()) return;
                mRadioRu.setChecked(false);
                mRadioEn.setChecked(true);
            }
        });

        mRadioRu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only the change to checked acts. The false event raised when the other button
                // clears this one is ignored, so each switch shows exactly one dialog.
                if (!b) return;
                mRadioEn.setChecked(false);
                changeLanguage("ru");
            }
        });

        mRadioEn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b) return;
                mRadioRu.setChecked(false);
                changeLanguage("en");
            }
        });


        return rootView;
    }

    private void changeLanguage(final String lang) {
        AlertDialog.Builder b = new AlertDialog.Builder(mContext);
        b.setTitle(R.string.attention);
        b.setMessage(R.string.app_will_restart_to_change_language);
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The preference is written before the restart so that the recreated screen reads
                // the new value when it sets its first check.
                prefs.edit().putString("language", lang).apply();
               restartInLocale(new Locale(lang));
                dialogInterface.dismiss();
            }
        });
        b.create().show();

    }

    /**
     * Replaces the JVM default locale and the resource configuration, which here carries only the
     * locale. Recreating the activity then makes every view reload its strings in that language.
     */
    private void restartInLocale(Locale locale) {
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        Resources resources = getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        getActivity().recreate();
    }
}
