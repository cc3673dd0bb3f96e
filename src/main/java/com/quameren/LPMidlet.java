/*
 * Runs a phone sign-up flow: a splash screen, a country list fetched from the server, a sign-up
 * form, per-country carrier lists, a sign-up request, and finally a platform request that opens a
 * download URL returned by the server. Carrier lookups and sign-up run as WaitDialog foreground
 * tasks whose onSuccess and onFailure callbacks switch screens. Server replies are scanned as text
 * for markers such as "<state", "<c>", "<error" and "<phone_identity " rather than parsed as XML.
 * Choices are shared through fields: countryId feeds getCarriersList, and selectedCarrier and
 * downloadUrl feed signUp and launchBrowser.
 */
package com.quameren;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class LPMidlet extends MIDlet implements CommandListener, ItemCommandListener {
	
	/**
	 * Each request URL is this plus an endpoint path ending in "?".
	 */
	private static String baseUrl = "http://app.beacon.example/phone";
	
	public Display display;
	
	public WaitDialog waitDialog;
	public LPAlert alert;
	public HttpManager httpManager;
	
	/**
	 * Non-null after pauseApp; startApp then restores this screen instead of rebuilding anything.
	 */
	private Displayable pausedScreen;
	
	private Form signupForm;
	private StringItem introItem;
	private StringItem countryItem;
	private TextField phoneField;
	private TextField pinField;
	private TextField screenNameField;
	private TextField emailField;
	
	private String carrierData;
	private StringItem carrierItem;
	private ChoiceGroup carrierChoice;
	/**
	 * carrierNames and carrierIds are parallel arrays indexed by position in the carrier
	 * ChoiceGroup; selectedCarrier holds the chosen id and is null until one is picked or after a
	 * new country is chosen.
	 */
	private String[] carrierNames;
	private String[] carrierIds;
	private String selectedCarrier;
	
	private Command cancelCommand;
	private Command signUpCommand;
	
	private Form welcomeForm;
	private Form countryForm;
	private ChoiceGroup countryChoice;
	private Command countryOkCommand;
	private Command welcomeCommand;
	private Command countryBackCommand;
	private Form carrierForm;
	private Command carrierOkCommand;
	private Command carrierBackCommand;
	
	/**
	 * Set from the ota attribute of a successful sign-up reply and opened by launchBrowser.
	 */
	private String downloadUrl;
	private String countriesRaw;
	/**
	 * countryNames, countryCodes and countryIds are parallel arrays built by getCountriesList;
	 * countryCode and countryId hold the entry picked on the country form.
	 */
	private String[] countryNames;
	private String[] countryCodes;	
	private String[] countryIds;
	private String countryCode;
	private String countryId;
	
	public LPMidlet() {
		LPUtils.loadProgressImage();
	}
	
	public final void startApp() {
		// Resuming after pauseApp only shows the saved screen again; display, alert and splash
		// screen are left as they were.
		if (pausedScreen != null) {
			this.display.setCurrent(pausedScreen);
			return;
		}

		this.display = Display.getDisplay(this);
		
		// The alert is created before the splash screen so the failure branch below can use it.
		if (this.alert == null) {
			this.alert = new LPAlert("Message");
		}
		
		try {
			LPSplashScreen splashScreen = new LPSplashScreen(this);
			this.display.setCurrent(splashScreen);
		} catch (Exception e) {
			this.alert.infoAlert(this, "Initialization failed.", false);
		}
	}
		
	/**
	 * Creates the wait dialog and HTTP helper once, then downloads the country list on the calling
	 * thread before the sign-up form is shown; a failure in either step shows an alert instead.
	 */
	public final void initialize() {
		if (this.waitDialog == null) {
			this.waitDialog = new WaitDialog(this);
		}
		
		if (this.httpManager == null) {
			this.httpManager = new HttpManager(this);
		}
				
		try {
			getCountriesList();
			display.setCurrent(buildSignupForm());
		} catch (Exception e) {
			this.alert.infoAlert(this, "Failed to download a list of supported countries.", false);
		}
	}
	
	public final void getCountriesList() throws Exception {
		String getCountriesUrl = baseUrl + "/get_countries?";
		String queryString = null;
		
		String result = this.httpManager.downloadWithQuery(getCountriesUrl, queryString);
		
		// The reply must contain "<state"; the payload between <c> and </c> is a run of
		// pipe-terminated fields.
		if (result.indexOf("<state") >= 0) {
			int s = result.indexOf("<c>") + 3;
			int e = result.indexOf("</c>");

			// An empty payload, "<c></c>", gives s equal to e, so the previous arrays stay
			// untouched and no error is raised.
			if (s < e) {
				// pipe-terminated entries: name|id|code per country
				countriesRaw = result.substring(s, e);		
				int numCountries = 0;
				int tokenPos = countriesRaw.indexOf('|');

				// Counts separators; since the loop needs a position above zero, a payload that
				// begins with '|' counts as none.
				while (tokenPos > 0) {
					numCountries++;
					tokenPos = countriesRaw.indexOf('|', tokenPos + 1);
				}
				
				// Three fields per country, so six pipes give two entries; "A|1|10|B|2|20|" yields
				// names A and B, ids 1 and 2, codes 10 and 20.
				this.countryNames = new String[numCountries / 3];
				this.countryIds = new String[numCountries / 3];
				this.countryCodes = new String[numCountries / 3];
	
				int i = 0;
				tokenPos = 0;
				int nextTokenPos = countriesRaw.indexOf('|');
				while (nextTokenPos > 0) {
					// i % 3 picks the field (0 name, 1 id, 2 code) and i / 3 is the country index.
					if (i % 3 == 0) {
						countryNames[i/3] = countriesRaw.substring(tokenPos, nextTokenPos);
					} else if (i % 3 == 1) {
						countryIds[i/3] = countriesRaw.substring(tokenPos, nextTokenPos);
					} else {
						countryCodes[i/3] = countriesRaw.substring(tokenPos, nextTokenPos);
					}
	
					i++;
					tokenPos = nextTokenPos + 1;
					nextTokenPos = countriesRaw.indexOf('|', tokenPos);
				}
			}
		} else {
			// The exception reaches initialize, which reports it with an alert.
			this.countriesRaw = null;
			throw new Exception("No country list in the response.");
		}
	}	
	
	/**
	 * Requests the carriers for the chosen countryId, sent url-encoded as the id parameter, and
	 * parses name|id pairs in the same way as the country list, unescaping HTML entities in each
	 * field; "A|1|B|2|" yields names A and B with ids 1 and 2. Exceptions reach the wait-dialog
	 * task, whose onFailure shows an alert.
	 */
	public final void getCarriersList() throws Exception {		
		String getCarriersUrl = baseUrl + "/get_carriers?";
		
		StringBuffer queryStringBuffer = new StringBuffer();
		queryStringBuffer.append("id=");
		queryStringBuffer.append(LPUtils.urlEncode(this.countryId));
		String queryString = queryStringBuffer.toString();
		
		String result = this.httpManager.downloadWithQuery(getCarriersUrl, queryString);

		if (result.indexOf("<state") >= 0) {
			int s = result.indexOf("<c>") + 3;
			int e = result.indexOf("</c>");

			if (s < e) {
				// pipe-terminated entries: name|id per carrier
				carrierData = result.substring(s, e);		
				int numCarriers = 0;
				int tokenPos = carrierData.indexOf('|');

				while (tokenPos > 0) {
					numCarriers++;
					tokenPos = carrierData.indexOf('|', tokenPos + 1);
				}
				
				// Two fields per carrier, so the pipe count is halved.
				this.carrierNames = new String[numCarriers / 2];
				this.carrierIds = new String[numCarriers / 2];
	
				int i = 0;
				tokenPos = 0;
				int nextTokenPos = carrierData.indexOf('|');
				while (nextTokenPos > 0) {
					if (i % 2 == 0) {
						carrierNames[i/2] = LPUtils.unescapeHTML(carrierData.substring(tokenPos, nextTokenPos));
					} else {
						carrierIds[i/2] = LPUtils.unescapeHTML(carrierData.substring(tokenPos, nextTokenPos));
					}
					
					i++;
					tokenPos = nextTokenPos + 1;
					nextTokenPos = carrierData.indexOf('|', tokenPos);
				}
			}
		} else {
			this.carrierData = null;
			throw new Exception("No carrier list in the response.");
		}
	}
	
	/**
	 * Checks in order: country chosen, phone present and at least seven characters, PIN exactly
	 * four characters, carrier chosen, email required when the carrier id is "other", and any
	 * non-blank email well formed. The first failing check shows an alert and returns without
	 * contacting the server.
	 */
	private void submitSignup() {		
		if (this.countryCode == null || this.countryCode.length() == 0) {			
			this.alert.infoAlert(this, "Please choose a country.", false);
			return;
		}
		
		final String phone = this.phoneField.getString();
		
		if (phone == null || phone.length() == 0) {
			alert.infoAlert(this, "Please enter a phone number.", false);
			return;
		}
		
		if (phone != null && phone.length() < 7) {
			alert.infoAlert(this, "Please enter a valid phone number.", false);
			return;
		}
				
		final String pin = pinField.getString();
		
		if (pin == null || pin.length() != 4) {			
			this.alert.infoAlert(this, "Please enter a 4-digit PIN.", false);
			return;
		}
		
		String email = this.emailField.getString();
		
		if (this.selectedCarrier == null) {
			this.alert.infoAlert(this, "Please choose a carrier.", false);
			return;
		}
		
		if (this.selectedCarrier.equals("other")) {
			if (email.trim().length() == 0) {
				this.alert.infoAlert(this, "Please enter an email address.", false);
				return;
			}
		}
		
		if (email != null) {
			String trimmedEmail = email.trim();
			if (trimmedEmail.length() > 0) {
				int i = trimmedEmail.indexOf('@');
				int j = trimmedEmail.indexOf('.', i);
				if (i <= 0 || j <= 0) {
					this.alert.infoAlert(this, "Please enter a valid email address.", false);
					return;
				}
			}
		}
		
		// run records a message through setErrMsg for errors reported by the server and for
		// exceptions; onSuccess starts the browser flow and onFailure shows the recorded message
		// over the sign-up form.
		this.waitDialog.addFgTask(new WaitDialog.Task(0) {
			public void run(WaitDialog dialog) {
				try {
					// signUp returns null on success, otherwise a message meant for the user.
					String msg = signUp(countryId, phone, pin);
					if (msg != null) {
						this.setErrMsg(msg);
					}
				} catch (HttpManager.NoGatewayException e) {
					setErrMsg("Cannot find TCP gateway.  Please contact your carrier about WAP gateway settings for TCP/IP access from your phone.");
					return;
				} catch (Exception e) {
					this.setErrMsg("Signup failed");
				}
			}
			
			public void onSuccess(WaitDialog dialog) {
				launchDownload();
			}
			
			public void onFailure(WaitDialog dialog) {
				showError(this.getErrMsg());
			}
		});

		this.waitDialog.setText("Signing up");
		this.display.setCurrent(this.waitDialog);
	}
	
	public final void launchDownload() {
		launchBrowser();
	}
	
	/**
	 * Shows the welcome form at once and, three seconds later on the timer's thread, asks the
	 * platform to open downloadUrl, waits one second and exits. A failure shows an alert that
	 * returns to the sign-up form. Choosing Download on the welcome form calls this again, which
	 * schedules a fresh request on a new timer.
	 */
	private void launchBrowser() {
		final Timer timer = new Timer();  
		TimerTask task = new TimerTask() {
			public void run() {
				// Cancelling ends the timer's thread once its single task has started.
				timer.cancel();
				try {
					platformRequest(downloadUrl);
					Thread.sleep(1000);
					exitApp();
				} catch (Exception e) {
					alert.infoAlert(LPMidlet.this, "Failed to launch browser: " + e.getMessage(), buildSignupForm(), false);
				}
			}
		};

		timer.schedule(task, 3000);
		display.setCurrent(buildWelcomeForm());
	}
	
	public final void showError(String msg) {		
		this.alert.infoAlert(this, msg, this.buildSignupForm(), false);
	}
	
	/**
	 * Builds the query from country, n and p plus optional l (trimmed screen name), e (trimmed
	 * email) and c (carrier id); blank optional fields are left out, and the pin, screen name,
	 * email and carrier pass through LPUtils.urlEncode.
	 */
	public final String signUp(String countryId, String phone, String pin) throws Exception {
		String signupUrl = baseUrl + "/signup?";
		
		StringBuffer queryStringBuffer = new StringBuffer();
		
		queryStringBuffer.append("country=");
		queryStringBuffer.append(countryId);
		queryStringBuffer.append("&n=");
		queryStringBuffer.append(phone);
		queryStringBuffer.append("&p=");
		queryStringBuffer.append(LPUtils.urlEncode(pin));
		
		String screenname = screenNameField.getString();
		if (screenname != null) {
			String trimmedScreenName = screenname.trim();
			if (trimmedScreenName.length() != 0) {
				queryStringBuffer.append("&l=");
				queryStringBuffer.append(LPUtils.urlEncode(trimmedScreenName));
			}
		}
		
		String email = emailField.getString();
		if (email != null) {
			String trimmedEmail = email.trim();
			if (trimmedEmail.length() != 0) {
				queryStringBuffer.append("&e=");
				queryStringBuffer.append(LPUtils.urlEncode(trimmedEmail));
			}
		}
		
		if (this.selectedCarrier != null) {
			queryStringBuffer.append("&c=");
			queryStringBuffer.append(LPUtils.urlEncode(this.selectedCarrier));
		}
	
		String xmlState = this.httpManager.downloadWithQuery(signupUrl, queryStringBuffer.toString());
		
		// An error reply is reported before looking for the identity element.
		String errorMsg = extractError(xmlState);
		
		if (errorMsg != null) {
			return errorMsg;
		}
		
		String marker = "<phone_identity ";
		int nodeStartPos = xmlState.indexOf(marker);

		if (nodeStartPos < 0) {			
			return "Signup failed";
		}

		// The cookie and ota attributes are searched from the start of the phone_identity element;
		// either one missing turns into a message instead of null.
		String cookie = LPUtils.extractAttribute(xmlState, "cookie=\"", nodeStartPos);

		if (cookie == null) {			
			return "Signup failed: missing cookie.";
		}
		
		// Stored as a side effect for launchBrowser.
		this.downloadUrl = LPUtils.extractAttribute(xmlState, "ota=\"", nodeStartPos);

		if (this.downloadUrl == null) {			
			return "Signup failed: missing download URL.";			
		}
		
		return null;
	}
	
	/**
	 * Returns the string attribute of a reply that starts with "<error", a fixed unreachable
	 * message for replies starting with "#" or "<html", and null otherwise. For '<error
	 * string="Bad PIN"/>', s lands just after string=" and e on the closing quote, giving "Bad
	 * PIN"; an error element without that attribute returns null, so signUp goes on to look for
	 * phone_identity.
	 */
	private static String extractError(String xmlState) {
		if (xmlState.startsWith("<error")) {
			int s = xmlState.indexOf("string=\"");
			
			if (s == -1) {
				return null;
			}
			
			s += "string=\"".length();
			
			int e = xmlState.indexOf('"', s);
			
			if (s != -1 && e > s) {
				return xmlState.substring(s, e);
			} else {
				return null;
			}
			
		} else if (xmlState.startsWith("#") || xmlState.startsWith("<html")) {			
			return "Server temporarily unreachable.";			
		} else {
			return null;
		}
	}
	
	private Form buildSignupForm() {		
		// Built once and cached, so later calls return the same form with the user's entries
		// intact.
		if (this.signupForm == null) {
			// pre-fill the PIN with a random four-digit value
			Random random = new Random();
			// nextInt() % 10000 lies in -9999..9999 and negating gives 0..9999; each digit is
			// taken separately so leading zeros survive, for example n = 42 becomes "0042".
			int n = random.nextInt() % 10000;
			if (n < 0) {
				n = -n;  
			}
			
			String pinString = Integer.toString(n / 1000) + 
							   Integer.toString((n % 1000) / 100) + 
			                   Integer.toString((n % 100) / 10) + 
			                   Integer.toString(n % 10);
			
			introItem = new StringItem(null, "Please provide us with the following information (fields marked with * are required):");
			introItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

			// Strings of spaces act as vertical spacers between field groups.
			StringItem vspaceItem = new StringItem(null, "               ");
			vspaceItem.setLayout(StringItem.LAYOUT_NEWLINE_AFTER);
			vspaceItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			
			StringItem countryLabelItem = new StringItem("Country Code*", null);
			countryLabelItem.setLayout(StringItem.LAYOUT_EXPAND | StringItem.LAYOUT_NEWLINE_AFTER);
			
			countryItem = new StringItem(null, "[ Choose One ]");
			// Selecting this item fires its default command into commandAction(Command, Item).
			countryItem.setItemCommandListener(this);
			countryItem.setDefaultCommand(new Command("Choose Country", Command.OK, 0));

			phoneField = new TextField("Phone Number*", null, 16, TextField.NUMERIC);
			
			StringItem vspaceItem2 = new StringItem(null, "               ");
			vspaceItem2.setLayout(StringItem.LAYOUT_EXPAND | StringItem.LAYOUT_NEWLINE_AFTER);
			vspaceItem2.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			
			pinField = new TextField("PIN (4 digits)*", pinString, 4, TextField.NUMERIC);
			
			StringItem vspaceItem3 = new StringItem(null, "               ");
			vspaceItem3.setLayout(StringItem.LAYOUT_EXPAND | StringItem.LAYOUT_NEWLINE_AFTER);
			vspaceItem3.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			
			StringItem carrierLabelItem = new StringItem("Carrier*", null);
			carrierLabelItem.setLayout(StringItem.LAYOUT_NEWLINE_AFTER);
			
			carrierItem = new StringItem(null, "[ Choose One ]");
			carrierItem.setItemCommandListener(this);
			carrierItem.setDefaultCommand(new Command("Choose Carrier", Command.OK, 0));
			
			StringItem vspaceItem4 = new StringItem(null, "               ");
			vspaceItem4.setLayout(StringItem.LAYOUT_NEWLINE_AFTER);
			vspaceItem4.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			
			screenNameField = new TextField("Screen Name", null, 16, TextField.ANY);
			emailField = new TextField("Email", null, 64, TextField.EMAILADDR);
			
			this.signUpCommand = new Command("SignUp", Command.SCREEN, 1);
			this.cancelCommand = new Command("Cancel", Command.EXIT, 2);
			
			this.signupForm = new Form("Beacon SignUp", new Item[] { 
				this.introItem,
				vspaceItem,
				countryLabelItem,
				this.countryItem,
				this.phoneField,
				vspaceItem2,
				this.pinField,
				vspaceItem3,
				carrierLabelItem,
				this.carrierItem,
				vspaceItem4,
				this.screenNameField,
				this.emailField,
			});
			
			this.signupForm.addCommand(this.signUpCommand);
			this.signupForm.addCommand(this.cancelCommand);
			this.signupForm.setCommandListener(this);	
		}
		
		return this.signupForm;
	}
	
	private Form buildWelcomeForm() {
		if (this.welcomeForm == null) {
			this.welcomeForm = new Form(null, new Item[] {
				new StringItem(null, "Welcome to Beacon! We are launching browser to download the Beacon client.")
			});
			
			// cancelCommand is created by buildSignupForm, which must have run before this form is
			// built.
			this.welcomeForm.addCommand(this.welcomeCommand = new Command("Download", Command.OK, 0));
			this.welcomeForm.addCommand(this.cancelCommand);
			this.welcomeForm.setCommandListener(this);	
		}
		return this.welcomeForm;
	}
	
	private Form buildCountryForm() {
		if (this.countryForm == null) {
			// Cached after the first build, so the choices reflect countryNames as they were at
			// that moment.
			this.countryChoice = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, this.countryNames, null);
			this.countryForm = new Form("Country Codes", new Item[] { this.countryChoice });
			this.countryForm.addCommand(this.countryOkCommand = new Command("OK", Command.OK, 0));
			this.countryForm.addCommand(this.countryBackCommand = new Command("Back", Command.BACK, 1));
			this.countryForm.setCommandListener(this);	
		}
		return this.countryForm;
	}
	
	/**
	 * Rebuilt on every call so the list shows the carriers of the current country. If the
	 * ChoiceGroup constructor throws, carrierChoice keeps its previous value.
	 */
	private Form buildCarrierForm() {
		try {
			this.carrierChoice = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, carrierNames, null);
		} catch (Exception e) {
			
		}
		this.carrierForm = new Form("Carriers", new Item[] { this.carrierChoice });
		this.carrierForm.addCommand(this.carrierOkCommand = new Command("OK", Command.OK, 0));
		this.carrierForm.addCommand(this.carrierBackCommand = new Command("Back", Command.BACK, 1));
		this.carrierForm.setCommandListener(this);	
		
		return this.carrierForm;
	}
	
	public final void commandAction(Command cmd, Displayable d) {
		// Commands are matched by identity; Cancel exits from every screen that carries it.
		if (cmd == this.cancelCommand) {
			exitApp();
			return;
		}
		
		if (d == signupForm) {
			if (cmd == signUpCommand) {
				submitSignup();
				return;
			}
		} 

		if (d == welcomeForm) {
			if (cmd == welcomeCommand) {
				launchBrowser();
				return;
			}
		}
		
		if (d == countryForm) {
			if (cmd == this.countryOkCommand) {
				// The selected index lines up with the parallel arrays from getCountriesList,
				// since the choice was built from countryNames.
				int selectedIndex = this.countryChoice.getSelectedIndex();
				this.countryCode = this.countryCodes[selectedIndex];
				this.countryId = this.countryIds[selectedIndex];
				// The carriers chosen and listed so far belong to the previous country.
				this.selectedCarrier = null;
				this.carrierNames = null;
				this.carrierItem.setText("[ Choose One ]");
				this.countryItem.setText(this.countryNames[selectedIndex] + " +" + this.countryCodes[selectedIndex]);
				
				// Carriers for the new country are fetched as a wait-dialog task; both outcomes
				// return to the sign-up form, with an alert on failure.
				this.waitDialog.addFgTask(new WaitDialog.Task(0) {
					public void run(WaitDialog dialog) throws Exception {
						getCarriersList();
					}
					
					public void onSuccess(WaitDialog dialog) {
						display.setCurrent(buildSignupForm());
					}
					
					public void onFailure(WaitDialog dialog) {
						alert.infoAlert(LPMidlet.this, "Failed to find supported carriers.", buildSignupForm(), false);
					}
				});

				this.waitDialog.setText("Finding carriers.");
				this.display.setCurrent(this.waitDialog);
				return;
			} else if (cmd == this.countryBackCommand) {
				this.display.setCurrent(this.buildSignupForm());
				return;
			}
		}
		
		if (d == carrierForm) {
			if (cmd == this.carrierOkCommand) {
				// The index maps into carrierIds, while the visible label comes from the choice
				// itself.
				int selectedIndex = this.carrierChoice.getSelectedIndex();
				this.selectedCarrier = this.carrierIds[selectedIndex];
				this.carrierItem.setText(this.carrierChoice.getString(selectedIndex));
				this.display.setCurrent(this.buildSignupForm());
				return;
			} else if (cmd == this.carrierBackCommand) {
				this.display.setCurrent(this.buildSignupForm());
				return;
			}
		}
	}
	
	/**
	 * Clears the screen, stops the wait dialog and tells the platform the MIDlet is done;
	 * waitDialog is created in initialize, so this expects initialize to have run.
	 */
	public final void exitApp() {
		display.setCurrent(null);
		this.waitDialog.stop();
		destroyApp(true);
		notifyDestroyed();
	}
	
	public final void pauseApp() {
		// Saved so startApp can show the same screen on resume.
		pausedScreen = this.display.getCurrent();
		this.display.setCurrent(null);
		notifyPaused();
	}

	/**
	 * The country item opens the country form only once a list has loaded; the carrier item first
	 * requires a country, then opens the carrier form only when carriers have loaded, and
	 * otherwise does nothing.
	 */
	public final void commandAction(Command cmd, Item item) {
		if (item == this.countryItem) {
			if (this.countryNames != null) {
				this.display.setCurrent(this.buildCountryForm());
			}			
		} else if (item == this.carrierItem) {
			if (this.countryCode == null || this.countryCode.length() == 0) {			
				this.alert.infoAlert(this, "Please choose a country.", false);
				return;
			}
			if (this.carrierNames != null) {
				this.display.setCurrent(this.buildCarrierForm());
			}
		}
	}

	/**
	 * Nothing is released here; exitApp stops the wait dialog itself before calling this.
	 */
	public final void destroyApp(boolean unconditional) {

	}

}
