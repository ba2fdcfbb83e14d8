/*
 * Turns an XML description of a payment automaton into a ready-to-run Task on a background thread,
 * then reports the outcome on the main thread through the abstract onSuccess or onFailure. Two
 * dsl4xml readers are used: automatonReader maps the whole document, and formReader maps the Form
 * XML that each FormAction carries as text. The background step copies endpoints, colors,
 * merchant, payment and currency data into the Task. It also builds an Automaton whose actions are
 * keyed by name, each with its ordered tests. Document-wide settings (minimum app version,
 * resource lists, the suspicious flag and debug parameters) are written onto the shared khenshin
 * object.
 */
package com.torsania.khenshin;

import android.content.Context;
import android.os.AsyncTask;

import com.torsania.khenshin.automaton.Automaton;
import com.torsania.khenshin.automaton.Parameters;
import com.torsania.khenshin.automaton.Test;
import com.torsania.khenshin.automaton.WebClient;
import com.torsania.khenshin.automaton.action.Action;
import com.torsania.khenshin.automaton.action.ErrorAction;
import com.torsania.khenshin.automaton.action.FormAction;
import com.torsania.khenshin.automaton.action.JavaScriptAction;
import com.torsania.khenshin.automaton.action.URLAction;
import com.torsania.khenshin.automaton.dto.ActionDTO;
import com.torsania.khenshin.automaton.dto.AlertErrorActionDTO;
import com.torsania.khenshin.automaton.dto.AppEndpointDTO;
import com.torsania.khenshin.automaton.dto.AppEndpointsDTO;
import com.torsania.khenshin.automaton.dto.AppVersionDTO;
import com.torsania.khenshin.automaton.dto.AppVersionsDTO;
import com.torsania.khenshin.automaton.dto.AutomatonDTO;
import com.torsania.khenshin.automaton.dto.AutomatonsDTO;
import com.torsania.khenshin.automaton.dto.BlockedResourceDTO;
import com.torsania.khenshin.automaton.dto.BlockedResourcesDTO;
import com.torsania.khenshin.automaton.dto.ColorsDTO;
import com.torsania.khenshin.automaton.dto.CoordinatesFieldDTO;
import com.torsania.khenshin.automaton.dto.CreditCardFieldDTO;
import com.torsania.khenshin.automaton.dto.CurrencyDTO;
import com.torsania.khenshin.automaton.dto.DataDTO;
import com.torsania.khenshin.automaton.dto.EndpointsDTO;
import com.torsania.khenshin.automaton.dto.FieldsDTO;
import com.torsania.khenshin.automaton.dto.FormActionDTO;
import com.torsania.khenshin.automaton.dto.FormDTO;
import com.torsania.khenshin.automaton.dto.FormDataDTO;
import com.torsania.khenshin.automaton.dto.ImageChallengeDTO;
import com.torsania.khenshin.automaton.dto.ImageKeyboardDTO;
import com.torsania.khenshin.automaton.dto.ImageMapSelectFieldDTO;
import com.torsania.khenshin.automaton.dto.ImagesDTO;
import com.torsania.khenshin.automaton.dto.JsActionDTO;
import com.torsania.khenshin.automaton.dto.KikaijuDTO;
import com.torsania.khenshin.automaton.dto.MandatoryResourceDTO;
import com.torsania.khenshin.automaton.dto.MandatoryResourcesDTO;
import com.torsania.khenshin.automaton.dto.MapSelectFieldDTO;
import com.torsania.khenshin.automaton.dto.MerchantDTO;
import com.torsania.khenshin.automaton.dto.MessagesDTO;
import com.torsania.khenshin.automaton.dto.OptionalResourceDTO;
import com.torsania.khenshin.automaton.dto.OptionalResourcesDTO;
import com.torsania.khenshin.automaton.dto.ParameterDTO;
import com.torsania.khenshin.automaton.dto.ParametersDTO;
import com.torsania.khenshin.automaton.dto.PaymentDataDTO;
import com.torsania.khenshin.automaton.dto.RutFieldDTO;
import com.torsania.khenshin.automaton.dto.SelectFieldDTO;
import com.torsania.khenshin.automaton.dto.TestDTO;
import com.torsania.khenshin.automaton.dto.TestsDTO;
import com.torsania.khenshin.automaton.dto.TextFieldDTO;
import com.torsania.khenshin.automaton.dto.URLActionDTO;
import com.torsania.khenshin.automaton.dto.WebpayCreditCardFieldDTO;
import com.torsania.khenshin.automaton.dto.WebpayDebitCardFieldDTO;
import com.torsania.khenshin.domain.Currency;
import com.sjl.dsl4xml.DocumentReader;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.sjl.dsl4xml.SAXDocumentReader.mappingOf;
import static com.sjl.dsl4xml.SAXDocumentReader.tag;

/**
 * Subclasses supply the two callbacks; parseAutomaton is final, so the parse and the callback
 * dispatch cannot be changed by a subclass.
 */
public abstract class TaskParser extends KhenshinContextWrapper {

	/**
	 * Log tag used by LogWrapper for the start and end messages of each parse.
	 */
	private static final String TAG = "AutomatonParser";

	/**
	 * Declarative mapping of the Automatons document. Each tag binds an element to the property of
	 * the same name on the enclosing DTO, and nesting mirrors the XML structure. Params and
	 * DebugParams share the Key/Value ParameterDTO shape. The three resource lists map each
	 * element's text into a value property. The FormAction Form element is taken as text here and
	 * parsed later by formReader.
	 */
	private DocumentReader<AutomatonsDTO> automatonReader = mappingOf("Automatons", AutomatonsDTO.class).to(
			tag("Automaton", AutomatonDTO.class).to(
					tag("ExternalId"),
					tag("Id"),
					tag("Name"),
					tag("ImageURL"),
					tag("Colors", ColorsDTO.class).with(
							tag("Primary"),
							tag("Secondary")),
					tag("TechnologyInsideImageURL"),
					tag("FollowPopups"),
					tag("Type"),
					tag("UserAgent"),
					tag("Action", ActionDTO.class).with(
							tag("Name"),
							tag("Label"),
							tag("TestImmediatly"),
							tag("NotifyPreTransaction"),
							tag("URLAction", URLActionDTO.class).with(
									tag("Address")),
							tag("JsAction", JsActionDTO.class).with(
									tag("Code")),
							tag("FormAction", FormActionDTO.class).with(
									tag("Form"),
									tag("UseFormValuesCode"),
									tag("RememberValues")),
							tag("AlertErrorAction", AlertErrorActionDTO.class).with(
									tag("Title"),
									tag("Message"),
									tag("Retry")),
							tag("Tests", TestsDTO.class).to(
									tag("Test", TestDTO.class).with(
											tag("UUID"),
											tag("Code"),
											tag("NextState"),
											tag("Delayed"),
											tag("Label"),
											tag("Error"),
											tag("Warning"),
											tag("Message")))),
					tag("Params", ParametersDTO.class).to(
							tag("Param", ParameterDTO.class).with(
									tag("Key"),
									tag("Value"))),
					tag("Kikaiju", KikaijuDTO.class).to(
							tag("Enabled"),
							tag("Content"))),
			tag("Payment", PaymentDataDTO.class).with(
					tag("ExternalId"),
					tag("Developer"),
					tag("RetryEnabled"),
					tag("Subject"),
					tag("Amount"),
					tag("Currency", CurrencyDTO.class).with(
							tag("Code"),
							tag("SymbolLeft"),
							tag("SymbolRight"),
							tag("DecimalPlaces"))),
			tag("Merchant", MerchantDTO.class).with(
					tag("Name"),
					tag("Images", ImagesDTO.class).with(
							tag("Small"),
							tag("Medium"),
							tag("Big"))),
			tag("AppVersions", AppVersionsDTO.class).to(
					tag("Android", AppVersionDTO.class).with(
							tag("Version"),
							tag("Url"))),
			tag("Endpoints", EndpointsDTO.class).to(
					tag("Contract"),
					tag("ReturnURL"),
					tag("CancelURL")),
			tag("AppEndpoints", AppEndpointsDTO.class).to(
					tag("NotifyOperationCancel", AppEndpointDTO.class).with(
							tag("Params")),
					tag("NotifyOperationComplete", AppEndpointDTO.class).with(
							tag("Params")),
					tag("NotifyOperationFailure", AppEndpointDTO.class).with(
							tag("Params")),
					tag("NotifyOperationDelayed", AppEndpointDTO.class).with(
							tag("Params")),
					tag("NotifyPreAuthorization", AppEndpointDTO.class).with(
							tag("Params"))),
			tag("BlockedResources", BlockedResourcesDTO.class).to(
					tag("BlockedResource", BlockedResourceDTO.class).withPCDataMappedTo("value")),
			tag("OptionalResources", OptionalResourcesDTO.class).to(
					tag("OptionalResource", OptionalResourceDTO.class).withPCDataMappedTo("value")),
			tag("MandatoryResources", MandatoryResourcesDTO.class).to(
					tag("MandatoryResource", MandatoryResourceDTO.class).withPCDataMappedTo("value")),
			tag("DebugParams", ParametersDTO.class).to(
					tag("Param", ParameterDTO.class).with(
							tag("Key"),
							tag("Value"))),
			tag("Suspicious"));

	/**
	 * Mapping for the Form XML embedded in a FormAction. Fields may hold any of the listed field
	 * kinds, each with its own DTO. Several kinds carry FormData entries of Code, Selector and
	 * Frame, but ImageMapSelect and WebpayCreditCard map only Code.
	 */
	private DocumentReader<FormDTO> formReader = mappingOf("Form", FormDTO.class).to(
			tag("Messages", MessagesDTO.class).to(
					tag("Title"),
					tag("Info"),
					tag("InfoData", FormDataDTO.class).to(
							tag("Data", DataDTO.class).with(
									tag("Code"),
									tag("Selector"),
									tag("Frame")))),
			tag("Fields", FieldsDTO.class).to(
					tag("Rut", RutFieldDTO.class).with(
							tag("Id"),
							tag("Label"),
							tag("Focused"),
							tag("MinLength"),
							tag("MaxLength")),
					tag("Text", TextFieldDTO.class).with(
							tag("Id"),
							tag("Label"),
							tag("Secure"),
							tag("Number"),
							tag("Focused"),
							tag("MinLength"),
							tag("Email"),
							tag("MaxLength")),
					tag("Coordinates", CoordinatesFieldDTO.class).with(
							tag("Id"),
							tag("Secure"),
							tag("Focused"),
							tag("MinLength"),
							tag("MaxLength"),
							tag("FormData", FormDataDTO.class).to(
									tag("Data", DataDTO.class).with(
											tag("Code"),
											tag("Selector"),
											tag("Frame")))),
					tag("Select", SelectFieldDTO.class).with(
							tag("Id"),
							tag("Label"),
							tag("DefaultIndex"),
							tag("FormData", FormDataDTO.class).to(
									tag("Data", DataDTO.class).with(
											tag("Code"),
											tag("Selector"),
											tag("Frame")))),
					tag("ImageChallenge", ImageChallengeDTO.class).with(
							tag("Id"),
							tag("Label"),
							tag("Secure"),
							tag("Focused"),
							tag("MinLength"),
							tag("MaxLength"),
							tag("Number"),
							tag("ImageCode"),
							tag("RefererCode"),
							tag("FieldCount"),
							tag("FieldLength"),
							tag("Remember")),
					tag("ImageKeyboard", ImageKeyboardDTO.class).with(
							tag("Id"),
							tag("Label"),
							tag("Focused"),
							tag("ImageCode"),
							tag("RefererCode"),
							tag("FeedbackCode"),
							tag("ClickCode")),
					tag("ImageMapSelect", ImageMapSelectFieldDTO.class).with(
							tag("Id"),
							tag("Label"),
							tag("FormData", FormDataDTO.class).to(
									tag("Data", DataDTO.class).with(
											tag("Code")))),
					tag("MapSelect", MapSelectFieldDTO.class).with(
							tag("Id"),
							tag("Label"),
							tag("DefaultIndex"),
							tag("FormData", FormDataDTO.class).to(
									tag("Data", DataDTO.class).with(
											tag("Code"),
											tag("Selector"),
											tag("Frame")))),
					tag("CreditCard", CreditCardFieldDTO.class).with(
							tag("Id")),
					tag("WebpayCreditCard", WebpayCreditCardFieldDTO.class).with(
							tag("Id"),
							tag("FormData", FormDataDTO.class).to(
									tag("Data", DataDTO.class).with(
											tag("Code")))),
					tag("WebpayDebitCard", WebpayDebitCardFieldDTO.class).with(
							tag("Id"))));

	/**
	 * Package-private, so concrete parsers must live in this package.
	 */
	TaskParser(Khenshin app, Context base) {
		super(app, base);
	}

	/**
	 * Receives the Task with its Automaton, actions and tests already linked.
	 */
	protected abstract void onSuccess(Task task);

	/**
	 * Called with a TaskParserException when the background step returns null or the AsyncTask is
	 * cancelled.
	 */
	protected abstract void onFailure(Throwable e);

	/**
	 * Each call starts a new AsyncTask. Both arguments travel through execute as an Object array,
	 * in the same order that doInBackground casts them back.
	 */
	public final void parseAutomaton(String automatonsSource, WebClient webClient) {
		new AsyncTask<Object, Void, Task>() {

			@Override
			protected Task doInBackground(Object... params) {
				LogWrapper.i(TAG, "Starting parser");

				// Index 0 must be the String source and index 1 the WebClient, matching the order
				// passed to execute below.
				String automatonsSource = (String) params[0];
				// The raw source is stored before parsing, so khenshin holds it even when the
				// parse then fails.
				khenshin.setAutomatonsSource(automatonsSource);
				WebClient webClient = (WebClient) params[1];

				AutomatonsDTO automatonDTOs;
				try {
					// A failure of this read, of a nested form parse or of the amount conversion
					// becomes a null result and so reaches onFailure.
					automatonDTOs = automatonReader.read(new StringReader(automatonsSource));
				} catch (RuntimeException e){
					return null;
				}
				// Only the first AppVersions entry is read, for both the minimum version and the
				// market URL.
				khenshin.setMinimunVersion(automatonDTOs.getAppVersions().get(0).getVersion());
				khenshin.setMarketUrl(automatonDTOs.getAppVersions().get(0).getUrl());
				Task task = new Task(khenshin, getBaseContext());
				// Only the first Automaton in the document is turned into a Task; any further ones
				// are ignored.
				AutomatonDTO automatonDTO = automatonDTOs.get(0);

				task.contract = automatonDTOs.getEndpoints().getContract();
				task.returnUrl = automatonDTOs.getEndpoints().getReturnURL();
				task.cancelUrl = automatonDTOs.getEndpoints().getCancelURL();
				// The fingerprint is always set to an empty string here; nothing in the document
				// feeds it.
				task.certificateFingerprint = "";
				task.imageUrl = automatonDTO.getImageURL();
				task.primaryColor = automatonDTO.getColors().getPrimary();
				task.secondaryColor = automatonDTO.getColors().getSecondary();

				// The worker type defaults to AUTOMATON. It switches to KIKAIJU only when the
				// Kikaiju element exists, is enabled and has non-empty content, so Enabled=true
				// with empty Content stays AUTOMATON.
				task.workerType = WorkerType.AUTOMATON;
				if (automatonDTO.getKikaiju() != null && automatonDTO.getKikaiju().isEnabled() && !Util.isEmpty(automatonDTO.getKikaiju().getContent())) {
					task.workerType = WorkerType.KIKAIJU;
					task.kikaiju = automatonDTO.getKikaiju().getContent();
				}

				// All five AppEndpoints children are read, and each contributes only its Params
				// text.
				task.notifyOperationCancelParams = automatonDTOs.getAppEndpoints().getNotifyOperationCancel().getParams();
				task.notifyOperationCompleteParams = automatonDTOs.getAppEndpoints().getNotifyOperationComplete().getParams();
				task.notifyOperationFailureParams = automatonDTOs.getAppEndpoints().getNotifyOperationFailure().getParams();
				task.notifyPreAuthorizationParams = automatonDTOs.getAppEndpoints().getNotifyPreAuthorization().getParams();
				task.notifyOperationDelayedParams = automatonDTOs.getAppEndpoints().getNotifyOperationDelayed().getParams();

				// A missing Params element gives an empty Parameters object rather than null.
				Parameters parameters = new Parameters();
				if (automatonDTO.getParams() != null) {
					for (ParameterDTO parameterDTO : automatonDTO.getParams()) {
						parameters.put(parameterDTO.getKey(), parameterDTO.getValue());
					}
				}
				task.parameters = parameters;

				task.paymentExternalId = automatonDTOs.getPayment().getExternalId();
				task.developerPayment = automatonDTOs.getPayment().isDeveloper();

				task.receiverName = automatonDTOs.getMerchant().getName();
				// Amount is kept as text and converted exactly, so "1500.50" becomes 1500.50 with
				// no floating-point rounding. Missing or non-numeric text fails the parse.
				try {
					task.amount = new BigDecimal(automatonDTOs.getPayment().getAmount());
				} catch (RuntimeException e) {
					return null;
				}
				task.subject = automatonDTOs.getPayment().getSubject();
				task.receiverImage = automatonDTOs.getMerchant().getImages().getBig();

				// The currency DTO is copied field by field into a domain Currency, so the Task
				// does not keep the DTO.
				Currency currency = new Currency();
				CurrencyDTO c = automatonDTOs.getPayment().getCurrency();
				currency.setCode(c.getCode());
				currency.setDecimalPlaces(c.getDecimalPlaces());
				currency.setSymbolLeft(c.getSymbolLeft());
				currency.setSymbolRight(c.getSymbolRight());
				task.currency = currency;

				task.technologyInsideURL = automatonDTO.getTechnologyInsideImageURL();
				task.externalId = automatonDTO.getExternalId();
				task.name = automatonDTO.getName();

				// The Automaton points back to the task here, and task.automaton is set only after
				// all actions are built.
				Automaton automaton = new Automaton(khenshin, getBaseContext());
				automaton.task = task;
				automaton.retryEnabled = automatonDTOs.getPayment().isRetryEnabled();
				automaton.id = automatonDTO.getId();
				automaton.type = automatonDTO.getType();
				automaton.userAgent = automatonDTO.getUserAgent();
				automaton.webClient = webClient;
				automaton.followPopups = automatonDTO.isFollowPopups();
				// The WebClient is given the same popup flag the automaton stores, so both agree
				// before any action runs.
				webClient.setFollowPopups(automaton.followPopups);

				// Actions are keyed by name, so a later action with the same name replaces an
				// earlier one in the map.
				Map<String, Action> actions = new HashMap<String, Action>(automatonDTO.getActions().size());
				for (ActionDTO actionDTO : automatonDTO.getActions()) {
					// The kind of action is chosen by the first sub-element present, in the order
					// URL, Js, Form, AlertError. An Action element with none of them leaves action
					// null and is not added.
					Action action = null;

					if (actionDTO.getURLAction() != null) {
						// The address is trimmed, so whitespace around the element text in the XML
						// does not reach the URL.
						action = new URLAction(khenshin, getBaseContext());
						((URLAction) action).setAddress(actionDTO.getURLAction().getAddress().trim());
					} else if (actionDTO.getJsAction() != null) {
						action = new JavaScriptAction(khenshin, getBaseContext());
						((JavaScriptAction) action).setCode(actionDTO.getJsAction().getCode().trim());
					} else if (actionDTO.getFormAction() != null) {
						action = new FormAction(khenshin, getBaseContext());
						FormDTO formDTO;
						try {
							// The form is parsed while the document is being read. A malformed
							// form fails the whole parse through the null return, not just this
							// action.
							formDTO = formReader.read(new StringReader(actionDTO.getFormAction().getForm()));
						} catch (RuntimeException e) {
							return null;
						}
						((FormAction) action).setForm(formDTO);
						((FormAction) action).setUseFormValuesCode(actionDTO.getFormAction().getUseFormValuesCode());
						((FormAction) action).setRememberValues(actionDTO.getFormAction().getRememberValues());
					} else if (actionDTO.getAlertErrorAction() != null) {
						action = new ErrorAction(khenshin, getBaseContext());
						((ErrorAction) action).setTitle(actionDTO.getAlertErrorAction().getTitle());
						((ErrorAction) action).setMessage(actionDTO.getAlertErrorAction().getMessage());
						((ErrorAction) action).setRetry(actionDTO.getAlertErrorAction().isRetry());
					}

					if (action != null){
						action.setName(actionDTO.getName());
						action.setLabel(actionDTO.getLabel());
						action.setTestImmediatly(actionDTO.getTestImmediatly());
						action.setNotifyPreTransaction(actionDTO.getNotifyPreTransaction());

						actions.put(action.getName(), action);
					}

					// Tests keep the order of the Test elements in the XML. They are built even
					// for an action left null, but then they are not attached anywhere.
					List<Test> tests = new ArrayList<Test>();
					if (actionDTO.getTests() != null){
						for (TestDTO testDTO : actionDTO.getTests()){
							Test test = new Test();
							test.setUUID(testDTO.getUUID());
							test.setCode(testDTO.getCode());
							test.setNextAction(testDTO.getNextState());
							// A missing Delayed element becomes false. Error, Warning and Message
							// are copied as they come, possibly null.
							test.setDelayed(testDTO.getDelayed() != null ? testDTO.getDelayed() : false);
							test.setLabel(testDTO.getLabel());
							test.setError(testDTO.getError());
							test.setWarning(testDTO.getWarning());
							test.setMessage(testDTO.getMessage());

							tests.add(test);
						}
					}

					// Each action gets its tests, its owning automaton and the same WebClient. The
					// put stores the same object under the same name again.
					if (action != null){
						action.setTests(tests);
						action.setAutomaton(automaton);
						action.setWebClient(webClient);

						actions.put(action.getName(), action);
					}
				}
				automaton.actions = actions;

				task.automaton = automaton;

				// Only the exact text "true" sets the flag, so "True", "1" or a missing element
				// all give false.
				khenshin.setSuspicious("true".equals(automatonDTOs.getSuspicious()));
				khenshin.setBlockedResources(automatonDTOs.getBlockedResources());
				khenshin.setOptionalResources(automatonDTOs.getOptionalResources());
				khenshin.setMandatoryResources(automatonDTOs.getMandatoryResources());
				// Debug parameters are built like the automaton parameters, and an absent
				// DebugParams element gives an empty set.
				Parameters debugParameters = new Parameters();
				if (automatonDTOs.getDebugParams() != null) {
					for (ParameterDTO parameterDTO : automatonDTOs.getDebugParams()) {
						debugParameters.put(parameterDTO.getKey(), parameterDTO.getValue());
					}
				}
				khenshin.setDebugParameters(debugParameters);

				LogWrapper.i(TAG, "Finishing parser");
				return task;
			}

			// AsyncTask runs this on the main thread, so both callbacks run there.
			@Override
			protected void onPostExecute(Task result) {
				// A null result comes only from a guarded read or conversion failing.
				if (result == null){
					onFailure(new TaskParserException());
				} else {
					onSuccess(result);
				}
			}

			// Cancellation is reported through the same failure path, so the caller always gets
			// exactly one callback.
			protected void onCancelled() {
				onFailure(new TaskParserException());
			}

		}.execute(automatonsSource, webClient);
	}
}
