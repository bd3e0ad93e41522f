/*
 * Sends requests to a single SOAP operation, Call2API, on one remote service and turns the XML
 * replies into model objects. Every public method builds a small Parameters XML document from
 * escaped arguments and wraps it, with the client credentials and a method name, in a fresh
 * SoapObject. It then sends that object through the shared envelope and HTTP transport and reads
 * the reply string with XStream. A reply is read either in two passes (the whole MethodResult for
 * its flag, then the cut-out Data fragment as the method's result type) or in one pass by a stream
 * mapped to the full nested list structure. Failures never reach the caller as exceptions; they
 * yield null or false and leave their text in a shared error field, so one instance should serve
 * one call at a time.
 */
package com.lorbera.call2.core;

import android.util.Log;

import com.lorbera.call2.Methods;
import com.lorbera.call2.model.AccountBalanceResult;
import com.lorbera.call2.model.CallRecordsData;
import com.lorbera.call2.model.CallRecordsNewDataSet;
import com.lorbera.call2.model.CreateCallBackResult;
import com.lorbera.call2.model.CreateNewAccountResult;
import com.lorbera.call2.model.IPromotionsElement;
import com.lorbera.call2.model.LastCallCostResult;
import com.lorbera.call2.model.LoginResult;
import com.lorbera.call2.model.MethodResult;
import com.lorbera.call2.model.MethodResultCallRecordsList;
import com.lorbera.call2.model.MethodResultPromotionsList;
import com.lorbera.call2.model.MethodResultRatesList;
import com.lorbera.call2.model.Promotion;
import com.lorbera.call2.model.PromotionsData;
import com.lorbera.call2.model.PromotionsDocumentElement;
import com.lorbera.call2.model.PromotionsNewDataSet;
import com.lorbera.call2.model.Rate;
import com.lorbera.call2.model.RateResult;
import com.lorbera.call2.model.RatesData;
import com.lorbera.call2.model.RatesNewDataSet;
import com.lorbera.call2.model.TableCallRecord;
import com.lorbera.call2.model.TableRate;
import com.thoughtworks.xstream.XStream;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * The DataRequest class allows to get response from the API web service
 * by request on specific method using request parameters.
 */
public class DataRequest
{
	/**
	 * Text of the most recent failure, either the service's own message or an exception message.
	 * Only failing calls write it, so after a later success it still holds the earlier error.
	 */
	private String _errorMessage;
	public String getErrorMessage()
	{
		return _errorMessage;
	}

	/**
	 * Sent as Client_ID, together with CLIENT_PASS as Client_Pass, at the start of every request's
	 * properties.
	 */
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String CLIENT_PASS = "YOUR_CLIENT_PASSWORD";
	/**
	 * Always sent as RecordOffset by getCallRecords, so every call-records request uses offset 0
	 * and only RecordCount varies.
	 */
	private static final int CALL_BACK_RECORD_OFFSET = 0;

	/** API web service namespace. */
	private static final String SOAP_TARGET_NAMESPACE = "http://tempuri.org/";
	/** API web service end point; the call2.soapAddress setting points it elsewhere. */
	private static final String SOAP_ADDRESS = System.getProperty("call2.soapAddress", "http://www.api.example/webservices/call2api/call2api.svc");
	/** API web service method URL. */
	private static final String SOAP_ACTION_URL = "http://tempuri.org/ICall2APIService/Call2API";

	/**
	 * Copied into httpTransport.debug before every call so ksoap2 captures the raw reply for
	 * logging.
	 */
	private static final Boolean _DEBUG = true;

	/**
	 * Shared XStream that reads a whole reply as a plain MethodResult. Each method re-registers
	 * the MethodResult alias on it before use, so it works whichever method runs first.
	 */
	private XStream stream;
	/**
	 * One envelope reused by all calls. Each method sets its output object to the fresh request
	 * before sending, and getResponse then reads the reply that call stored in it.
	 */
	private SoapSerializationEnvelope envelope;
	/**
	 * Bound once to SOAP_ADDRESS. Because that address is a static final read when the class
	 * loads, the call2.soapAddress property must be set before this class is first used.
	 */
	private HttpTransportSE httpTransport;
	/**
	 * Most recent outgoing request. Every method replaces it with a new SoapObject before adding
	 * properties, so properties from an earlier call are never carried over.
	 */
	private SoapObject request;

	public DataRequest()
	{
		// Built here as well, though every method builds its own before sending.
		request = new SoapObject(SOAP_TARGET_NAMESPACE, "Call2API");
		// SOAP 1.1 envelope; the dotNet flag makes ksoap2 write the properties in the
		// namespace-qualified form that a .NET service expects.
		envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;

		envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";

		httpTransport = new HttpTransportSE(SOAP_ADDRESS);

		stream = secureStream();
	}

	/**
	 * An XStream that turns only the model classes, and the plain types they hold, into objects.
	 */
	private static XStream secureStream()
	{
		// setupDefaultSecurity switches on XStream's type permissions, and the wildcard then
		// admits classes from the model package besides the basic types XStream's defaults allow.
		// A reply naming any other class fails to parse, and that failure lands in the calling
		// method's catch block.
		XStream xstream = new XStream();
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] { "com.lorbera.call2.model.*" });
		return xstream;
	}

	/**
	 * Escapes a value so it can be placed inside an XML element of the parameters document; an
	 * optional value left out (null) is sent empty.
	 */
	private static String escapeXml(String value)
	{
		// A null argument gives an empty element, e.g. a missing promoCode becomes
		// <PromoCode></PromoCode>.
		if (value == null)
		{
			return "";
		}
		// The ampersand must be replaced first. For a<b the result is a&lt;b, whereas replacing &
		// last would turn the new entity into a&amp;lt;b.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Gets list of API methods from the SOAP web service.
	 * 
	 * @return API methods list.
	 */
	public String getMethodList()
	{
		// Stays null if the call throws, so the method then returns null instead of a string.
		Object response = null;

		request = new SoapObject(SOAP_TARGET_NAMESPACE, "Call2API");
		request.addProperty("Client_ID", CLIENT_ID);
		request.addProperty("Client_Pass", CLIENT_PASS);
		// The method list takes no parameters, so XMLParameters goes out as an empty string.
		request.addProperty("MethodName", Methods.METHOD_LIST);
		request.addProperty("XMLParameters", "");

		envelope.setOutputSoapObject(request);

		try
		{
			// Must be set before call(): responseDump is filled only when debug is on, and the
			// next line calls toString() on it, so with debug off that line would throw and the
			// call would count as failed.
			httpTransport.debug = _DEBUG;
			httpTransport.call(SOAP_ACTION_URL, envelope);

			Log.i("RESPONSE DUMP", httpTransport.responseDump.toString());

			// The string form of this response is what the caller receives here; the other methods
			// parse that same string form as XML.
			response = envelope.getResponse();
		}
		catch (Exception exception)
		{
			Log.e(this.getClass().getSimpleName(), "Error getting response", exception);
			_errorMessage = exception.getMessage();
		}

		return response == null ? null : response.toString();
	}

	/**
	 * Creates new account.
	 * 
	 * @param userName
	 *            The email address to be associated with the account.
	 * @param password
	 *            The password to associate with the account.
	 * @param aNumber
	 *            The A or ANI number for the account, including country code.
	 * @param promoCode
	 *            (optional) This used to associate a promotion to the final
	 *            account
	 * @param MACAddress
	 *            The MAC address of the device creating the account
	 * @return true if all was fine and false on error.
	 */
	public boolean createNewAccount(String userName, String password, String aNumber, String promoCode, String MACAddress)
	{
		// Stays false unless the service reports success; the catch block also forces it back to
		// false.
		boolean result = false;

		// Creating object mapping for response XML.
		stream.alias("MethodResult", MethodResult.class);
		// Only the outer MethodResult is read, because this method needs just the success flag and
		// the message.
		stream.processAnnotations(MethodResult.class);

		// Creating object mapping for response XML.
		XStream tempStream = secureStream(); 
		tempStream.alias("Data", CreateNewAccountResult.class);
		tempStream.processAnnotations(CreateNewAccountResult.class);

		MethodResult responseDeserialized = new MethodResult();

		//Preparing parameters for remote method.
		String xmlParameters = "<Parameters><Username>{0}</Username><Password>{1}</Password><ANumber>{2}</ANumber><PromoCode>{3}</PromoCode><MACAddress>{4}</MACAddress></Parameters>";
		// MessageFormat puts each escaped value at its numbered slot, e.g. userName a&b lands as
		// <Username>a&amp;b</Username>. The pattern holds no single quotes, which MessageFormat
		// would treat as quoting.
		String parametersString = MessageFormat.format(xmlParameters, escapeXml(userName), escapeXml(password), escapeXml(aNumber), escapeXml(promoCode), escapeXml(MACAddress));

		request = new SoapObject(SOAP_TARGET_NAMESPACE, "Call2API");
		request.addProperty("Client_ID", CLIENT_ID);
		request.addProperty("Client_Pass", CLIENT_PASS);
		request.addProperty("MethodName", Methods.CREATE_NEW_ACCOUNT);
		request.addProperty("XMLParameters", parametersString);

		envelope.setOutputSoapObject(request);

		try
		{
			//Sending request to API service.
			httpTransport.debug = _DEBUG;
			httpTransport.call(SOAP_ACTION_URL, envelope);
			Log.i("RESPONSE DUMP", httpTransport.responseDump.toString());
			Object response = envelope.getResponse();

			//Converting response to the actual object.
			responseDeserialized = (MethodResult) stream.fromXML(response.toString());
			// The returned value is exactly the service's success flag; no Data element is read.
			result = responseDeserialized.isM_Success();

			if (result)
			{
				Log.i(this.getClass().getSimpleName(), "The Call2 function returned success.");
			}
			else
			{
				// On a service-reported failure, the service's own text becomes the error message.
				_errorMessage = responseDeserialized.getM_Message();
				Log.e(this.getClass().getSimpleName(), "The Call2 function returned error: " + _errorMessage);
			}
		}
		catch (Exception exception)
		{
			Log.e(this.getClass().getSimpleName(), "Error while trying to get a response.", exception);
			_errorMessage = exception.getMessage();
			result = false;
		}

		return result;
	}

	/**
	 * Logs in to an existing account.
	 * 
	 * @param userName
	 *            The email address associated with the account.
	 * @param password
	 *            The password associated with the account.
	 * @return LoginResult if all was fine and null on error.
	 */
	public LoginResult login(String userName, String password)
	{
		// Remains null both for a service error and for an exception; callers read getErrorMessage
		// for the reason.
		LoginResult result = null;

		// Creating object mapping for response XML.
		stream.alias("MethodResult", MethodResult.class);
		// First pass: the shared stream reads the whole reply only to decide success and get the
		// message.
		stream.processAnnotations(MethodResult.class);

		// Creating object mapping for response XML.
		XStream tempStream = secureStream(); 
		// A fresh stream maps the Data element to LoginResult. Keeping it apart from the shared
		// stream means one method's Data alias never affects another.
		tempStream.alias("Data", LoginResult.class);
		tempStream.processAnnotations(LoginResult.class);

		MethodResult responseDeserialized = new MethodResult();

		//Preparing parameters for remote method.
		String xmlParameters = "<Parameters><Username>{0}</Username><Password>{1}</Password></Parameters>";
		String parametersString = MessageFormat.format(xmlParameters, escapeXml(userName), escapeXml(password));

		request = new SoapObject(SOAP_TARGET_NAMESPACE, "Call2API");
		request.addProperty("Client_ID", CLIENT_ID);
		request.addProperty("Client_Pass", CLIENT_PASS);
		request.addProperty("MethodName", Methods.LOGIN);
		request.addProperty("XMLParameters", parametersString);

		envelope.setOutputSoapObject(request);
		try
		{
			//Sending request to API service.
			httpTransport.debug = _DEBUG;
			httpTransport.call(SOAP_ACTION_URL, envelope);
			Log.i("RESPONSE DUMP", httpTransport.responseDump.toString());
			Object response = envelope.getResponse();

			//Converting response to the actual object.
			responseDeserialized = (MethodResult) stream.fromXML(response.toString());
			boolean success = responseDeserialized.isM_Success();

			if (success)
			{
				Log.i(this.getClass().getSimpleName(), "The Call2 function returned success.");
				// The Data fragment is cut from the raw text, and 7 is the length of </Data>, so
				// the end index lands just past the closing tag. With <Data> at index 40 and
				// </Data> at 90, substring(40, 97) yields the whole element. If no <Data> is
				// present, indexOf gives -1 and substring throws, which the catch turns into a
				// null result.
				int dataTagStartIndex = response.toString().indexOf("<Data>");
				int dataTagEndIndex = response.toString().indexOf("</Data>") + 7;
				
				// Only the first Data element is used, since indexOf finds the first occurrence of
				// each tag.
				result = (LoginResult) tempStream.fromXML(response.toString().substring(dataTagStartIndex, dataTagEndIndex));
			}
			else
			{
				_errorMessage = responseDeserialized.getM_Message();
				Log.e(this.getClass().getSimpleName(), "The Call2 function returned error: " + _errorMessage);
			}
		}
		catch (Exception exception)
		{
			Log.e(this.getClass().getSimpleName(), "Error while trying to get a response.\n" + exception.getMessage());
			_errorMessage = exception.getMessage();
		}

		return result;
	}


	/**
	 * Gets account balance for existing account number.
	 * 
	 * @param accountNumber The account number to get details for
	 * @return AccountBalanceResult if all was fine and null else.
	 */
	public AccountBalanceResult checkBalance(String accountNumber)
	{
		// Null unless the service succeeds and the Data fragment parses as an
		// AccountBalanceResult.
		AccountBalanceResult result = null;

		// Creating object mapping for response XML.
		stream.alias("MethodResult", MethodResult.class);
		// Same two-pass reading as login: the success flag comes from the full reply, then the
		// result comes from the Data fragment.
		stream.processAnnotations(MethodResult.class);

		// Creating object mapping for response XML.
		XStream tempStream = secureStream(); 
		tempStream.alias("Data", AccountBalanceResult.class);
		tempStream.processAnnotations(AccountBalanceResult.class);

		MethodResult responseDeserialized = new MethodResult();

		//Preparing parameters for remote method.
		String xmlParameters = "<Parameters><AccountNumber>{0}</AccountNumber></Parameters>";
		// The account number is the only parameter.
		String parametersString = MessageFormat.format(xmlParameters, escapeXml(accountNumber));

		request = new SoapObject(SOAP_TARGET_NAMESPACE, "Call2API");
		request.addProperty("Client_ID", CLIENT_ID);
		request.addProperty("Client_Pass", CLIENT_PASS);
		request.addProperty("MethodName", Methods.ACCOUNT_BALANCE);
		request.addProperty("XMLParameters", parametersString);

		envelope.setOutputSoapObject(request);
		try
		{
			//Sending request to API service.
			httpTransport.debug = _DEBUG;
			httpTransport.call(SOAP_ACTION_URL, envelope);
			Log.i("RESPONSE DUMP", httpTransport.responseDump.toString());
			Object response = envelope.getResponse();

			//Converting response to the actual object.
			responseDeserialized = (MethodResult) stream.fromXML(response.toString());
			boolean success = responseDeserialized.isM_Success();

			if (success)
			{
				Log.i(this.getClass().getSimpleName(), "The Call2 function returned success.");
				// Same cut as in login: the end index is past the 7-character closing tag.
				int dataTagStartIndex = response.toString().indexOf("<Data>");
				int dataTagEndIndex = response.toString().indexOf("</Data>") + 7;
				result = (AccountBalanceResult) tempStream.fromXML(response.toString().substring(dataTagStartIndex, dataTagEndIndex));				
			}
			else
			{
				_errorMessage = responseDeserialized.getM_Message();
				Log.e(this.getClass().getSimpleName(), "The Call2 function returned error: " + _errorMessage);
			}
		}
		catch (Exception exception)
		{
			Log.e(this.getClass().getSimpleName(), "Error while trying to get a response.", exception);
			_errorMessage = exception.getMessage();
		}

		return result;
	}

	/**
	 * Calls Promotions to get a list of promotions for an account.
	 * 
	 * @param accountNumber The account number to get promotions for.
	 * @return List with promotions data if all was fine and null else.
	 */
	public ArrayList<Promotion> getPromotions(String accountNumber)
	{
		// Starts empty and is filled on success; every failure path below replaces it with null.
		ArrayList<Promotion> result = new ArrayList<Promotion>();

		//Preparing parameters for remote method.
		String xmlParameters = "<Parameters><AccountNumber>{0}</AccountNumber></Parameters>";
		String parametersString = MessageFormat.format(xmlParameters, escapeXml(accountNumber));

		request = new SoapObject(SOAP_TARGET_NAMESPACE, "Call2API");
		request.addProperty("Client_ID", CLIENT_ID);
		request.addProperty("Client_Pass", CLIENT_PASS);
		request.addProperty("MethodName", Methods.PROMOTIONS);
		request.addProperty("XMLParameters", parametersString);

		envelope.setOutputSoapObject(request);
		try
		{
			//Sending request to API service.
			httpTransport.debug = _DEBUG;
			httpTransport.call(SOAP_ACTION_URL, envelope);
			Log.i("RESPONSE DUMP", httpTransport.responseDump.toString());
			Object response = envelope.getResponse();

			// Creating object mapping for response XML.
			XStream tempStream = secureStream();

			// The service returns the promotions either in a NewDataSet or in a DocumentElement.
			boolean useDataSet = response.toString().contains("NewDataSet");

			// Here the outer element maps to MethodResultPromotionsList, so the whole reply, list
			// included, is read in one pass instead of the two-pass cut used by login. The earlier
			// contains check on NewDataSet decides which container is aliased, annotated and given
			// an implicit collection.
			tempStream.alias("MethodResult", MethodResultPromotionsList.class);
			tempStream.alias("Data", PromotionsData.class);

			if (useDataSet)
			{
				tempStream.alias("NewDataSet", PromotionsNewDataSet.class);
			}
			else
			{
				tempStream.alias("DocumentElement", PromotionsDocumentElement.class);
			}

			// Each repeated Promotions element becomes one Promotion.
			tempStream.alias("Promotions", Promotion.class);

			tempStream.processAnnotations(MethodResultPromotionsList.class);
			tempStream.processAnnotations(PromotionsData.class);

			if (useDataSet)
			{
				tempStream.processAnnotations(PromotionsNewDataSet.class);
			}
			else
			{
				tempStream.processAnnotations(PromotionsDocumentElement.class);
			}

			tempStream.processAnnotations(Promotion.class);

			if (useDataSet)
			{
				// The implicit collection gathers repeated Promotions elements straight into
				// m_Promotions, with no wrapping list element in the XML.
				tempStream.addImplicitCollection(PromotionsNewDataSet.class, "m_Promotions");
			}
			else
			{
				tempStream.addImplicitCollection(PromotionsDocumentElement.class, "m_Promotions");
			}

			//Converting response to the actual object.
			MethodResultPromotionsList responseDeserialized = (MethodResultPromotionsList) tempStream.fromXML(response.toString());

			PromotionsData responseData = responseDeserialized.getM_Data();

			// Picks the container that matches the alias chosen above; a reply without Data leaves
			// it null.
			Object promotionsElement = responseData == null ? null : useDataSet ? responseData.getNewDataSet() : responseData.getDocElement();

			// Success is checked only after parsing, so a reply that fails to parse ends in the
			// catch with null whatever its flag says.
			boolean success = responseDeserialized.isM_Success();

			if (success)
			{
				Log.i(this.getClass().getSimpleName(), "The Call2 function returned success.");
				// Both container types are read through IPromotionsElement. If a successful reply
				// lacks the container, the cast of null passes but getPromotions throws, and the
				// catch returns null.
				for (Promotion promotion : ((IPromotionsElement) promotionsElement).getPromotions())
				{
					// Each parsed Promotion is copied field by field into a new Promotion built
					// with the six-argument constructor.
					result.add(new Promotion(promotion.getM_PartnerAccountNo(), promotion.getM_PromotionName(), promotion.getM_BannerURL(), promotion.getM_DetailsURL(),
							promotion.getM_PFrom(), promotion.getM_PTo()));
				}
			}
			else
			{
				_errorMessage = responseDeserialized.getM_Message();
				Log.e(this.getClass().getSimpleName(), "The Call2 function returned error: " + _errorMessage);
				// A service error gives null, the same as an exception.
				result = null;
			}
		}
		catch (Exception exception)
		{
			Log.e(this.getClass().getSimpleName(), "Error while trying to get a response.", exception);
			_errorMessage = exception.getMessage();
			result = null;
		}

		return result;
	}

	/**
	 * Call Rates to get the rates for an account.
	 * 
	 * @param accountNumber The account number to get rates for.
	 * @param aNumber The from ANumber to get rates from.
	 * @return ArrayList with rates if all was fine and null else.
	 */
	public List<Rate> getRates(String accountNumber, String aNumber)
	{
		// Starts empty and is filled on success; null on a service error or an exception.
		List<Rate> result = new ArrayList<Rate>();

		//Preparing parameters for remote method.
		String xmlParameters = "<Parameters><AccountNumber>{0}</AccountNumber><ANumber>{1}</ANumber></Parameters>";
		String parametersString = MessageFormat.format(xmlParameters, escapeXml(accountNumber), escapeXml(aNumber));

		request = new SoapObject(SOAP_TARGET_NAMESPACE, "Call2API");
		request.addProperty("Client_ID", CLIENT_ID);
		request.addProperty("Client_Pass", CLIENT_PASS);
		request.addProperty("MethodName", Methods.RATES);
		request.addProperty("XMLParameters", parametersString);

		envelope.setOutputSoapObject(request);

		try
		{
			//Sending request to API service.
			httpTransport.debug = _DEBUG;
			httpTransport.call(SOAP_ACTION_URL, envelope);
			Log.i("RESPONSE DUMP", httpTransport.responseDump.toString());
			Object response = envelope.getResponse();

			// Creating object mapping for response XML.
			XStream tempStream = secureStream(); 
			// One stream maps the whole nested reply: MethodResult, then Data, then NewDataSet,
			// then repeated Table elements, each read as a TableRate.
			tempStream.alias("MethodResult", MethodResultRatesList.class);
			tempStream.alias("Data", RatesData.class);
			tempStream.alias("NewDataSet", RatesNewDataSet.class);
			tempStream.alias("Table", TableRate.class);

			tempStream.processAnnotations(MethodResultRatesList.class);
			tempStream.processAnnotations(RatesData.class);
			tempStream.processAnnotations(RatesNewDataSet.class);
			tempStream.processAnnotations(TableRate.class);

			// Repeated Table elements gather into m_Tables without a wrapper element.
			tempStream.addImplicitCollection(RatesNewDataSet.class, "m_Tables");

			//Converting response to the actual object.
			MethodResultRatesList responseDeserialized = (MethodResultRatesList) tempStream.fromXML(response.toString());

			RatesData responseData = responseDeserialized.getM_Data();

			// Null when the reply has no Data; on a successful reply the loop below then throws
			// and the catch returns null.
			RatesNewDataSet rateNewDataSet = responseData == null ? null : responseData.getM_NewDataSet();

			boolean success = responseDeserialized.isM_Success();

			if (success)
			{
				Log.i(this.getClass().getSimpleName(), "The Call2 function returned success.");
				for (TableRate tableRate : rateNewDataSet.getM_Tables())
				{
					// Each row keeps only its destination and rate in the Rate returned to the
					// caller.
					result.add(new Rate(tableRate.getM_Destination(), tableRate.getM_Rate()));
				}
			}
			else
			{
				_errorMessage = responseDeserialized.getM_Message();
				Log.e(this.getClass().getSimpleName(), "The Call2 function returned error: " + _errorMessage);
				result = null;
			}
		}
		catch (Exception exception)
		{
			Log.e(this.getClass().getSimpleName(), "Error while trying to get a response.", exception);
			_errorMessage = exception.getMessage();
			result = null;
		}

		return result;
	}

	/**
	 * Call Rate to get the rate for an account and source and destination number.
	 * 
	 * @param accountNumber The account number to get rates for.
	 * @param aNumber The from ANumber to get rates from.
	 * @param bNumber The destination number to get rates for.
	 * @return RateResult if all was fine and null else.
	 */
	public RateResult getRate(String accountNumber, String aNumber, String bNumber)
	{
		// Creating object mapping for response XML.
		stream.alias("MethodResult", MethodResult.class);
		// Two-pass reading as in login: MethodResult gives the flag, then Data is read as a
		// RateResult.
		stream.processAnnotations(MethodResult.class);

		// Creating object mapping for response XML.
		XStream tempStream = secureStream();
		tempStream.alias("Data", RateResult.class);
		tempStream.processAnnotations(RateResult.class);

		MethodResult responseDeserialized = new MethodResult();

		RateResult result = null;

		//Preparing parameters for remote method.
		String xmlParameters = "<Parameters><AccountNumber>{0}</AccountNumber><ANumber>{1}</ANumber><BNumber>{2}</BNumber></Parameters>";
		// Three slots in order: the account, the source aNumber and the destination bNumber.
		String parametersString = MessageFormat.format(xmlParameters, escapeXml(accountNumber), escapeXml(aNumber), escapeXml(bNumber));

		request = new SoapObject(SOAP_TARGET_NAMESPACE, "Call2API");
		request.addProperty("Client_ID", CLIENT_ID);
		request.addProperty("Client_Pass", CLIENT_PASS);
		request.addProperty("MethodName", Methods.RATE);
		request.addProperty("XMLParameters", parametersString);

		envelope.setOutputSoapObject(request);

		try
		{
			//Sending request to API service.
			httpTransport.debug = _DEBUG;
			httpTransport.call(SOAP_ACTION_URL, envelope);
			Log.i("RESPONSE DUMP", httpTransport.responseDump.toString());

			Object response = envelope.getResponse();

			//Converting response to the actual object.
			responseDeserialized = (MethodResult) stream.fromXML(response.toString());
			boolean success = responseDeserialized.isM_Success();

			if (success)
			{
				Log.i(this.getClass().getSimpleName(), "The Call2 function returned success.");

				// The end index is just past the 7-character closing tag, as in login; a missing
				// Data element throws and gives null.
				int dataTagStartIndex = response.toString().indexOf("<Data>");
				int dataTagEndIndex = response.toString().indexOf("</Data>") + 7;
				result = (RateResult) tempStream.fromXML(response.toString().substring(dataTagStartIndex, dataTagEndIndex));
			}
			else
			{
				_errorMessage = responseDeserialized.getM_Message();
				Log.e(this.getClass().getSimpleName(), "The Call2 function returned error: " + _errorMessage);
			}
		}
		catch (Exception exception)
		{
			Log.e(this.getClass().getSimpleName(), "Error while trying to get a response.", exception);
			_errorMessage = exception.getMessage();
			result = null;
		}

		return result;
	}

	/**
	 * Creates a new call back.
	 * 
	 * @param accountNumber The account number.
	 * @param password The password associated with the account.
	 * @param aNumber The A or ANI number to be called.
	 * @param bNumber This is the B or destination number to be called.
	 * @return CreateCallBackResult if all was fine, an error result if the service
	 *         returned an error and null on an exception.
	 */
	public CreateCallBackResult createCallBack(String accountNumber, String password, String aNumber, String bNumber)
	{
		// Creating object mapping for response XML.
		stream.alias("MethodResult", MethodResult.class);
		// Two-pass reading again, with Data mapped to CreateCallBackResult.
		stream.processAnnotations(MethodResult.class);

		// Creating object mapping for response XML.
		XStream tempStream = secureStream();
		tempStream.alias("Data", CreateCallBackResult.class);
		tempStream.processAnnotations(CreateCallBackResult.class);

		MethodResult responseDeserialized = new MethodResult();

		// Null only after an exception, including a Data fragment that fails to parse; a
		// service-reported error still yields an object.
		CreateCallBackResult result = null;

		String xmlParameters = "<Parameters><AccountNumber>{0}</AccountNumber><Password>{1}</Password><ANumber>{2}</ANumber><BNumber>{3}</BNumber></Parameters>";
		// The account password is sent along with the two numbers.
		String parametersString = MessageFormat.format(xmlParameters, escapeXml(accountNumber), escapeXml(password), escapeXml(aNumber), escapeXml(bNumber));

		request = new SoapObject(SOAP_TARGET_NAMESPACE, "Call2API");
		request.addProperty("Client_ID", CLIENT_ID);
		request.addProperty("Client_Pass", CLIENT_PASS);
		request.addProperty("MethodName", Methods.CREATE_CALL_BACK);
		request.addProperty("XMLParameters", parametersString);

		envelope.setOutputSoapObject(request);

		try
		{
			//Sending request to API service.
			httpTransport.debug = _DEBUG;
			httpTransport.call(SOAP_ACTION_URL, envelope);
			Log.i("RESPONSE DUMP", httpTransport.responseDump.toString());

			Object response = envelope.getResponse();

			//Converting response to the actual object.
			responseDeserialized = (MethodResult) stream.fromXML(response.toString());
			boolean success = responseDeserialized.isM_Success();

			if (success)
			{
				Log.i(this.getClass().getSimpleName(), "The Call2 function returned success.");

				int dataTagStartIndex = response.toString().indexOf("<Data>");
				int dataTagEndIndex = response.toString().indexOf("</Data>") + 7;
				result = (CreateCallBackResult) tempStream.fromXML(response.toString().substring(dataTagStartIndex, dataTagEndIndex));
			}
			else
			{
				_errorMessage = responseDeserialized.getM_Message();
				Log.e(this.getClass().getSimpleName(), "The Call2 function returned error: " + _errorMessage);

				// The error message is passed back in the call reference of an error result.
				result = new CreateCallBackResult();
				// Callers must check the error flag before using the call reference, since on
				// error the reference holds message text.
				result.setError(true);
				result.setM_CallRef(_errorMessage);
			}
		}
		catch (Exception exception)
		{
			Log.e(this.getClass().getSimpleName(), "Error while trying to get a response.", exception);
			// Unlike the service-error path, no result object is made here, so the method returns
			// null.
			_errorMessage = exception.getMessage();
		}

		return result;
	}

	/**
	 * Gets the cost of the most recent call on a given account.
	 * 
	 * @param accountNumber The account number.
	 * @return LastCallCostResult if all was fine and null else.
	 */
	public LastCallCostResult getLastCallCost(String accountNumber)
	{
		// Creating object mapping for response XML.
		stream.alias("MethodResult", MethodResult.class);
		// Two-pass reading with Data mapped to LastCallCostResult.
		stream.processAnnotations(MethodResult.class);

		XStream tempStream = secureStream();
		tempStream.alias("Data", LastCallCostResult.class);
		tempStream.processAnnotations(LastCallCostResult.class);

		MethodResult responseDeserialized = new MethodResult();

		LastCallCostResult result = null;

		String xmlParameters = "<Parameters><AccountNumber>{0}</AccountNumber></Parameters>";
		// The account number is the only parameter.
		String parametersString = MessageFormat.format(xmlParameters, escapeXml(accountNumber));

		request = new SoapObject(SOAP_TARGET_NAMESPACE, "Call2API");
		request.addProperty("Client_ID", CLIENT_ID);
		request.addProperty("Client_Pass", CLIENT_PASS);
		request.addProperty("MethodName", Methods.LAST_CALL_COST);
		request.addProperty("XMLParameters", parametersString);

		envelope.setOutputSoapObject(request);

		try
		{
			//Sending request to API service.
			httpTransport.debug = _DEBUG;
			httpTransport.call(SOAP_ACTION_URL, envelope);
			Log.i("RESPONSE DUMP", httpTransport.responseDump.toString());

			Object response = envelope.getResponse();

			//Converting response to the actual object.
			responseDeserialized = (MethodResult) stream.fromXML(response.toString());
			boolean success = responseDeserialized.isM_Success();

			if (success)
			{
				Log.i(this.getClass().getSimpleName(), "The Call2 function returned success.");

				// Fragment cut as in login; a missing Data element throws and the method returns
				// null.
				int dataTagStartIndex = response.toString().indexOf("<Data>");
				int dataTagEndIndex = response.toString().indexOf("</Data>") + 7;
				result = (LastCallCostResult) tempStream.fromXML(response.toString().substring(dataTagStartIndex, dataTagEndIndex));
			}
			else
			{
				_errorMessage = responseDeserialized.getM_Message();
				Log.e(this.getClass().getSimpleName(), "The Call2 function returned error: " + _errorMessage);
			}
		}
		catch (Exception exception)
		{
			Log.e(this.getClass().getSimpleName(), "Error while trying to get a response.", exception);
			_errorMessage = exception.getMessage();
			result = null;
		}

		return result;
	}

	/**
	 * Gets call record entries for the account.
	 * 
	 * @param accountNumber The account number.
	 * @param dateFrom The optional start date to show records from.
	 * @param dateTo The optional end date of the search.
	 * @param maxResults This is the maximum number of records required.
	 * @return ArrayList with records list if all was fine and null else.
	 */
	public ArrayList<TableCallRecord> getCallRecords(String accountNumber, String dateFrom, String dateTo, int maxResults)
	{
		// Starts empty and is filled on success. A service error leaves it empty, not null, with
		// the message set; a missing data set or record list gives null.
		ArrayList<TableCallRecord> result = new ArrayList<TableCallRecord>();

		String xmlParameters = "<Parameters><AccountNumber>{0}</AccountNumber><DateFrom>{1}</DateFrom><DateTo>{2}</DateTo><RecordOffset>{3}</RecordOffset><RecordCount>{4}</RecordCount></Parameters>";
		// The offset goes through MessageFormat as a number, which is harmless at 0. maxResults is
		// turned into a string first because MessageFormat groups large numbers by locale: with an
		// English default, 1500 would be sent as 1,500.
		String parametersString = MessageFormat.format(xmlParameters, escapeXml(accountNumber), escapeXml(dateFrom), escapeXml(dateTo), CALL_BACK_RECORD_OFFSET, Integer.toString(maxResults));

		request = new SoapObject(SOAP_TARGET_NAMESPACE, "Call2API");
		request.addProperty("Client_ID", CLIENT_ID);
		request.addProperty("Client_Pass", CLIENT_PASS);
		request.addProperty("MethodName", Methods.CALL_RECORDS);
		request.addProperty("XMLParameters", parametersString);

		envelope.setOutputSoapObject(request);

		try
		{
			//Sending request to API service.
			httpTransport.debug = _DEBUG;
			httpTransport.call(SOAP_ACTION_URL, envelope);
			Log.i("RESPONSE DUMP", httpTransport.responseDump.toString());

			Object response = envelope.getResponse();

			// Creating object mapping for response XML.
			XStream tempStream = secureStream(); 
			// Same one-pass mapping as getRates, with Table elements read as TableCallRecord.
			tempStream.alias("MethodResult", MethodResultCallRecordsList.class);
			tempStream.alias("Data", CallRecordsData.class);
			tempStream.alias("NewDataSet", CallRecordsNewDataSet.class);
			tempStream.alias("Table", TableCallRecord.class);

			tempStream.processAnnotations(MethodResultCallRecordsList.class);
			tempStream.processAnnotations(CallRecordsData.class);
			tempStream.processAnnotations(CallRecordsNewDataSet.class);
			tempStream.processAnnotations(TableCallRecord.class);

			// Repeated Table elements gather into m_CallRecords.
			tempStream.addImplicitCollection(CallRecordsNewDataSet.class, "m_CallRecords");

			//Converting response to the actual object.
			MethodResultCallRecordsList responseDeserialized = (MethodResultCallRecordsList) tempStream.fromXML(response.toString());
			// A reply with no Data makes the next line throw, which the catch turns into null.
			CallRecordsData responseData = responseDeserialized.getM_Data();

			CallRecordsNewDataSet callRecordsNewDataSet = responseData.getM_NewDataSet();

			// A missing data set gives null without reading the success flag, so a service error
			// with no data set also returns null and sets no error message.
			if (callRecordsNewDataSet == null)
			{
				result = null;
			}
			else
			{
				boolean success = responseDeserialized.isM_Success();
				if (success)
				{
					Log.i(this.getClass().getSimpleName(), "The Call2 function returned success.");

					// Null when the data set carries no record list.
					if (callRecordsNewDataSet.getM_CallRecords() == null)
					{
						result = null;
					}
					else
					{
						for (TableCallRecord tableCallRecord : callRecordsNewDataSet.getM_CallRecords())
						{
							// Each record is copied into a new TableCallRecord using all eight
							// fields.
							result.add(new TableCallRecord(tableCallRecord.getM_CallStarted(), tableCallRecord.getM_ANumber(), tableCallRecord.getM_BNumber(), tableCallRecord.getM_Duration(),
									tableCallRecord.getM_CallCost(), tableCallRecord.getM_Rating(), tableCallRecord.getM_Tag(), tableCallRecord.getM_CallReference()));
						}
					}
				}
				else
				{
					// The error text is stored but not logged, and the empty list from the start
					// is returned.
					_errorMessage = responseDeserialized.getM_Message();
				}
			}
		}
		catch (Exception exception)
		{
			Log.e(this.getClass().getSimpleName(), "Error while trying to get a response.", exception);
			_errorMessage = exception.getMessage();
			result = null;
		}

		return result;
	}

	/**
	 * Updates account settings.
	 * 
	 * @param accountNumber The account number.
	 * @param currency The currency.
	 * @param GMTOffset The timezone offset.
	 * @param oldPassword If changing password, the old password.
	 * @param newPassword If changing password, the new password.
	 * @return true if all was fine and false else.
	 */
	public boolean updateSettings(String accountNumber, String currency, String GMTOffset, String oldPassword, String newPassword)
	{
		// Creating object mapping for response XML.
		stream.alias("MethodResult", MethodResult.class);
		// Only the outer MethodResult is read; the outcome is the success flag.
		stream.processAnnotations(MethodResult.class);

		MethodResult responseDeserialized = new MethodResult();

		boolean result = false;

		String xmlParameters = "<Parameters><AccountNumber>{0}</AccountNumber><Currency>{1}</Currency><GMTOffset>{2}</GMTOffset><OldPassword>{3}</OldPassword><NewPassword>{4}</NewPassword></Parameters>";
		// When the password is not being changed, null passwords go out as empty elements through
		// escapeXml.
		String parametersString = MessageFormat.format(xmlParameters, escapeXml(accountNumber), escapeXml(currency), escapeXml(GMTOffset), escapeXml(oldPassword), escapeXml(newPassword));

		request = new SoapObject(SOAP_TARGET_NAMESPACE, "Call2API");
		request.addProperty("Client_ID", CLIENT_ID);
		request.addProperty("Client_Pass", CLIENT_PASS);
		request.addProperty("MethodName", Methods.UPDATE_SETTINGS);
		request.addProperty("XMLParameters", parametersString);

		envelope.setOutputSoapObject(request);

		try
		{
			//Sending request to API service.
			httpTransport.debug = _DEBUG;
			httpTransport.call(SOAP_ACTION_URL, envelope);
			Log.i("RESPONSE DUMP", httpTransport.responseDump.toString());
			Object response = envelope.getResponse();

			//Converting response to the actual object.
			responseDeserialized = (MethodResult) stream.fromXML(response.toString());
			boolean success = responseDeserialized.isM_Success();

			if (success)
			{
				Log.i(this.getClass().getSimpleName(), "The Call2 function returned success.");
				result = true;
			}
			else
			{
				// The service message is stored without logging, and the method returns false.
				_errorMessage = responseDeserialized.getM_Message();
			}
		}
		catch (Exception exception)
		{
			Log.e(this.getClass().getSimpleName(), "Error while trying to get a response.", exception);
			_errorMessage = exception.getMessage();
			result = false;
		}

		return result;
	}

	/**
	 * Sends an email for a friend to setup an account.
	 * 
	 * @param accountNumber Account number
	 * @param friendsName Name of friend to send the email to
	 * @param emailAddress The email to send to
	 * @param customMessage The message to send in the mail
	 * @return true if all was fine and false else.
	 */
	public boolean sendToFriend(String accountNumber, String friendsName, String emailAddress, String customMessage)
	{
		// Creating object mapping for response XML.
		stream.alias("MethodResult", MethodResult.class);
		// Only the success flag matters, read from the whole MethodResult.
		stream.processAnnotations(MethodResult.class);

		MethodResult responseDeserialized = new MethodResult();

		boolean result = false;

		String xmlParameters = "<Parameters><AccountNumber>{0}</AccountNumber><FriendsName>{1}</FriendsName><EmailAddress>{2}</EmailAddress><CustomMessage>{3}</CustomMessage></Parameters>";
		// The free-text message is escaped like every other value, so markup characters in it
		// arrive as text instead of breaking the Parameters document.
		String parametersString = MessageFormat.format(xmlParameters, escapeXml(accountNumber), escapeXml(friendsName), escapeXml(emailAddress), escapeXml(customMessage));

		request = new SoapObject(SOAP_TARGET_NAMESPACE, "Call2API");
		request.addProperty("Client_ID", CLIENT_ID);
		request.addProperty("Client_Pass", CLIENT_PASS);
		request.addProperty("MethodName", Methods.SEND_TO_FRIEND);
		request.addProperty("XMLParameters", parametersString);

		envelope.setOutputSoapObject(request);

		try
		{
			//Sending request to API service.
			httpTransport.debug = _DEBUG;
			httpTransport.call(SOAP_ACTION_URL, envelope);
			Log.i("RESPONSE DUMP", httpTransport.responseDump.toString());
			Object response = envelope.getResponse();

			//Converting response to the actual object.
			responseDeserialized = (MethodResult) stream.fromXML(response.toString());
			boolean success = responseDeserialized.isM_Success();

			if (success)
			{
				Log.i(this.getClass().getSimpleName(), "The Call2 function returned success.");
				result = true;
			}
			else
			{
				// Stored without logging, and the result stays false.
				_errorMessage = responseDeserialized.getM_Message();
			}
		}
		catch (Exception exception)
		{
			Log.e(this.getClass().getSimpleName(), "Error while trying to get a response.", exception);
			_errorMessage = exception.getMessage();
			result = false;
		}

		return result;
	}
}
