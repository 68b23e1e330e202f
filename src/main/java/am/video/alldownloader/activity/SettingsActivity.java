/*
 * Reads both settings from the default preferences on creation, shows them in a radio group and a
 * text field, and writes every change back through listeners, so no save step exists. The radio
 * group maps onto one of two stored strings.
 */
package am.video.alldownloader.activity;

import am.video.alldownloader.R;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Edits the two settings AppHelper.sanitizeFileName reads from the default preferences: the
 * characters allowed in file names, and the character that replaces the others. Each change is
 * stored at once.
 */
public class SettingsActivity extends AppCompatActivity {

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings_title);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        RadioGroup charsetGroup = findViewById(R.id.file_charset_group);
        String charset = preferences.getString(getString(R.string.settings_file_charset_key),
                getString(R.string.default_file_charset_value));
        // Any stored value other than the letters-and-digits value checks the most-special button.
        charsetGroup.check(charset.equals(getString(R.string.charset_letters_and_digits_value))
                ? R.id.charset_letters_and_digits : R.id.charset_most_special);
        // Attached after check so that setting the initial state does not write it back.
        charsetGroup.setOnCheckedChangeListener(this::onCharsetChecked);

        EditText replacementInput = findViewById(R.id.file_replacement_character);
        replacementInput.setText(preferences.getString(
                getString(R.string.settings_file_replacement_character_key), "_"));
        // Added after setText for the same reason; an empty field is stored as an empty string.
        replacementInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // apply writes in the background, so each keystroke stores the field's whole text
                // without blocking.
                preferences.edit().putString(
                        getString(R.string.settings_file_replacement_character_key), s.toString()).apply();
            }
        });
    }

    private void onCharsetChecked(RadioGroup group, int checkedId) {
        // Every id other than letters-and-digits, including the -1 a cleared group reports, stores
        // the most-special value.
        String value = getString(checkedId == R.id.charset_letters_and_digits
                ? R.string.charset_letters_and_digits_value : R.string.charset_most_special_value);
        preferences.edit().putString(getString(R.string.settings_file_charset_key), value).apply();
    }
}
