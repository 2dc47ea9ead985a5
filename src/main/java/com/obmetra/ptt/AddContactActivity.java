/*
 * Lets the user enter a name and an email, optionally prefilled from intent extras, and writes
 * them to the legacy Contacts provider. It first inserts a person row, then inserts an email
 * contact method under that person. The activity watches both fields as a TextWatcher and enables
 * Save only while both fields pass their checks and the email validates. On success it returns an
 * Address built from the new person's row id, and Cancel returns RESULT_CANCELED. When an insert
 * fails, a dialog is shown and the activity stays open.
 */
package com.obmetra.ptt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.Contacts.People;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.obmetra.email.EmailAddressValidator;
import com.obmetra.email.Utility;
import com.obmetra.email.mail.Address;

public class AddContactActivity extends Activity implements TextWatcher {
	private static final String LOG_TAG = AddContactActivity.class.getSimpleName();

	public static final String INPUT_KEY_NAME = "name";
    public static final String INPUT_KEY_EMAIL = "email";

    //Intent extra in RESULT_OK
    public static final String RESULT_KEY_ADDRESS = "address";

    EditText _editName, _editEmail;
    Spinner _spinnerType;
    Button _btnSave;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_contact);
        
        final Intent i = getIntent();
        
        final String strName = i.getStringExtra(INPUT_KEY_NAME);
        final String strEmail = i.getStringExtra(INPUT_KEY_EMAIL);
        
		_editName = (EditText)findViewById(R.id.name);
		_editEmail = (EditText)findViewById(R.id.email);
		_spinnerType = (Spinner)findViewById(R.id.type);

        // This must be assigned before the watchers are attached, because afterTextChanged sets
        // this button's enabled state and fires on the setText calls below.
        _btnSave = (Button)findViewById(R.id.btnSave);

        // The watcher is added before the prefill, so a prefilled name or email already runs the
        // Save check.
        _editName.addTextChangedListener(this);
        if(strName != null) {
        	_editName.setText(strName);
        }

        _editEmail.addTextChangedListener(this);
        if(strEmail != null) {
        	_editEmail.setText(strEmail);
        }

        final Button btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(
        		new View.OnClickListener() {
        				@Override
        				public void onClick(View v) {
        					setResult(RESULT_CANCELED);
        					finish();
        				}
        		});

        _btnSave.setOnClickListener(
        		new View.OnClickListener() {
        				@Override
        				public void onClick(View v) {
        					final String strName = _editName.getText().toString();
        					final String strEmail = _editEmail.getText().toString();
        					//Spinner positions start at 0, email types start at 1
        					final int iEmailType = (int)_spinnerType.getSelectedItemId() + 1;
        					
        					// If this check fails, Save simply does nothing and the user stays on
        					// the form.
        					if(strName.length() == 0 || strEmail.length() == 0 || iEmailType < 1) {
        						//Do nothing.
        					}
        					else {
        						final ContentValues personValues = new ContentValues();
        						personValues.put(People.NAME, strName);
        						// A null URI means the provider did not create the person, so the
        						// email insert is skipped.
        						final Uri newPersonUri = getContentResolver().insert(People.CONTENT_URI,
                                    		    personValues);
        						
        						if(newPersonUri == null) {
        							new AlertDialog.Builder(AddContactActivity.this)
            							.setMessage(R.string.add_contact_failed)
           								.setPositiveButton(android.R.string.ok, null)
           								.create().show();
        						}
        						else {
        							final ContentValues emailValues = new ContentValues();
        	                        // The email row goes into the new person's contact-methods
        	                        // subdirectory, which links it to that person.
        	                        final Uri emailUri = Uri.withAppendedPath(newPersonUri, People.ContactMethods.CONTENT_DIRECTORY);
        	                        emailValues.put(People.ContactMethods.KIND, Contacts.KIND_EMAIL);
        	                        emailValues.put(People.ContactMethods.TYPE, iEmailType);
        	                        emailValues.put(People.ContactMethods.DATA, strEmail);
        	                        final Uri emailUpdate = getContentResolver().insert(emailUri, emailValues);

        	                        if(emailUpdate == null) {
        	                        	//Error case. Should delete newPersonUri
        							new AlertDialog.Builder(AddContactActivity.this)
        								.setMessage(R.string.add_email_failed)
        								.setPositiveButton(android.R.string.ok, null)
        								.create().show();
        	                        }
        	                        else {
        	                    		// The person URI ends in the new row id, for example
        	                    		// .../people/42 gives 42, which becomes the Address id.
        	                    		final int personId = Integer.parseInt(newPersonUri.getLastPathSegment());
        	                    		final Address address = new Address(personId, strEmail, strName);
        								final Intent i = new Intent();
        								i.putExtra(RESULT_KEY_ADDRESS, address);
        								setResult(RESULT_OK, i);
        								finish();
        	                        }
        						}
        					}
        				}
        		});

        // This sets the initial Save state when no extras were given, because setText never ran
        // and so the watcher never fired.
        afterTextChanged(_editName.getText());
    }

	/**
	 * Field initializers run before onCreate, so the validator already exists when the prefill
	 * fires afterTextChanged.
	 */
	private EmailAddressValidator mEmailValidator = new EmailAddressValidator();

	@Override
	public void afterTextChanged(Editable s) {
		// Any failing check disables Save. The email text must pass both the required-field check
		// and the address validator.
		boolean bEnable  = Utility.requiredFieldValid(_editName) &&
						   Utility.requiredFieldValid(_editEmail) &&
						   mEmailValidator.isValid(_editEmail.getText().toString());
		
		_btnSave.setEnabled(bEnable);
	}

	/**
	 * This and onTextChanged are empty. The interface requires them, and only afterTextChanged is
	 * used.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
