/*
 * Runs a transit service request for the SDK and reports its outcome to a response listener.
 * execute may first check permission for the request codes. startRequest then parses a cached
 * response locally, sends the request URL on a background executor, or fails with a
 * network-required error when offline. Parsed responses and errors pass through onResponse and
 * onRequestError, which map service and search error codes to SDK error codes and call the
 * listener either on the UI thread or inline, depending on map settings. Subclasses supply the
 * parser, the result conversion and a hook that runs before each error is delivered.
 */
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.urbanmobility.AbstractRequest;
import com.here.android.mpa.urbanmobility.ErrorCode;
import com.here.android.mpa.urbanmobility.RequestManager;
import com.nokia.maps.ClassPreloader;
import com.nokia.maps.ExecutorProvider;
import com.nokia.maps.ImplAccessor;
import com.nokia.maps.ImplCreator;
import com.nokia.maps.LocaleUtil;
import com.nokia.maps.MapSettings;
import com.nokia.maps.ResponseParseException;
import com.nokia.maps.ServiceRequestTask;
import com.nokia.maps.UiThreadHandler;
import app.route.ResponseFormatException;
import app.route.ResponseParser;
import app.route.ServiceException;
import app.route.TransitRequest;
import app.route.model.ErrorResponse;
import app.route.model.ServiceResponse;

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class UrbanRequestBase<SDKType, UMType, UMReqType extends TransitRequest>
        extends ServiceRequestTask<Void, ServiceResponse<UMType>> {
    private static final String TAG;

    private final AtomicBoolean completed;

    private final RequestManager.ResponseListener<SDKType> listener;
    /**
     * Codes whose permission execute checks. The single-code constructor wraps its code in a
     * one-element array, and a null array skips the check.
     */
    private final int[] requestCodes;
    protected UMReqType request;

    static {
        TAG = UrbanRequestBase.class.getSimpleName();
        ClassPreloader.preload(AbstractRequest.class);
    }

    protected UrbanRequestBase(final int requestCode, final UMReqType request,
            final RequestManager.ResponseListener<SDKType> listener) {
        this(new int[] { requestCode }, request, listener);
    }

    protected UrbanRequestBase(final int[] requestCodes, final UMReqType request,
            final RequestManager.ResponseListener<SDKType> listener) {
        super(false);
        this.requestCodes = requestCodes;
        this.request = request;
        this.listener = listener;
        this.completed = new AtomicBoolean(false);
        // The request's language follows the device locale as it is when the request is built.
        String language = LocaleUtil.getCurrentLocale().getLanguage();
        this.request.setLanguage(language);
    }

    /**
     * A missing error type gives UNKNOWN. A planner error is refined by its optional subtype:
     * PLANNER_ERR with no subtype, or with an unlisted one, becomes ROUTING_NOT_POSSIBLE, while
     * ERR_SMART_START_CLOSE becomes START_DESTINATION_TOO_CLOSE.
     */
    private ErrorCode convertUmError(ErrorResponse error) {
        if (error.type == null) {
            return ErrorCode.UNKNOWN;
        }
        switch(error.type) {
            case INVALID_PARAMS:
                return ErrorCode.INVALID_PARAMETERS;
            case PLANNER_ERR:
                ErrorResponse.PlannerErrorType plannerErr =
                        error.plannerError.isPresent()?error.plannerError.get():null;
                if(plannerErr == null) {
                    return ErrorCode.ROUTING_NOT_POSSIBLE;
                }

                switch(plannerErr) {
                    case ERR_SMART_MANY_TO_MANY_NO_COVERAGE:
                        return ErrorCode.NO_COVERAGE;
                    case ERR_SMART_START_CLOSE:
                        return ErrorCode.START_DESTINATION_TOO_CLOSE;
                    case ERR_SMART_NO_CITY_STATION_NEARBY:
                        return ErrorCode.NO_STATION_NEARBY;
                    default:
                        return ErrorCode.ROUTING_NOT_POSSIBLE;
                }
            case UNAVAILABLE_API:
                return ErrorCode.UNAVAILABLE_API;
            case UNKNOWN_AUTH:
                return ErrorCode.INVALID_CREDENTIALS;
            case UNKNOWN_RESOURCE:
                return ErrorCode.NOT_FOUND;
            case INVALID_PERIOD:
                return ErrorCode.INVALID_PERIOD;
            default:
                return ErrorCode.UNKNOWN;
        }
    }

    /**
     * Every error delivery goes through here, so the subclass's onRequestFinished hook runs before
     * the listener's onError. The success path does not call the hook.
     */
    private void deliverError(ErrorCode errorCode, String errorText) {
        this.onRequestFinished();
        this.listener.onError(errorCode, errorText);
    }


    /**
     * Collapses the search layer's finer network, cancellation and auth codes into the SDK set.
     * For example, NO_CONTENT, which parseResponse raises for an unparsable cached body, reaches
     * the listener as INVALID_RESPONSE, and any unlisted code becomes UNKNOWN.
     */
    private ErrorCode convertSearchError(com.here.android.mpa.search.ErrorCode errorCode) {
        switch(errorCode) {
            case NETWORK_REQUIRED:
            case NETWORK_COMMUNICATION:
            case NETWORK_UNKNOWN:
            case NETWORK_SERVER:
            case HTTP:
            case SERVER_CONNECTION:
                return ErrorCode.NETWORK_COMMUNICATION;
            case CANCEL:
            case CANCELLED:
                return ErrorCode.CANCELLED;
            case NO_CONTENT:
                return ErrorCode.INVALID_RESPONSE;
            case NOT_ACCEPTABLE:
                return ErrorCode.INVALID_RESPONSE;
            case UNAUTHORIZED:
            case INVALID_CREDENTIALS:
                return ErrorCode.INVALID_CREDENTIALS;
            case NOT_FOUND:
                return ErrorCode.NOT_FOUND;
            case FORBIDDEN:
            case OPERATION_NOT_ALLOWED:
                return ErrorCode.OPERATION_NOT_ALLOWED;
            case OUT_OF_MEMORY:
                return ErrorCode.OUT_OF_MEMORY;
            case INVALID_PARAMETER:
                return ErrorCode.INVALID_PARAMETERS;
            case SERVICE_UNAVAILABLE:
                return ErrorCode.SERVICE_UNAVAILABLE;
            default:
                return ErrorCode.UNKNOWN;
        }
    }

    private void startRequest() {
        // A request that already carries its response is parsed locally instead of being sent.
        if(this.request.hasCachedResponse()) {
            this.parseResponse();
        } else if(MapEngine.isOnlineEnabled()) {
            // The request URL is the single argument handed to the background task.
            this.executeOnExecutor(ExecutorProvider.getExecutor(), new String[]{this.request.getUrl()});
        } else {
            // Offline mode is reported as NETWORK_REQUIRED, which the listener receives as
            // NETWORK_COMMUNICATION.
            this.onRequestError(com.here.android.mpa.search.ErrorCode.NETWORK_REQUIRED);
        }

    }

    /**
     * Runs on the calling thread. Format and service errors, which parse rewraps, map to
     * NO_CONTENT, and any other failure maps to UNKNOWN. A successful parse goes through the same
     * onResponse as a network response.
     */
    private void parseResponse() {
        ServiceResponse<UMType> umResp;
        try {
            umResp = this.parse(this.request.getCachedResponse().getBytes(Charset.forName("UTF-8")));
        } catch (ResponseParseException parseException) {
            this.onRequestError(com.here.android.mpa.search.ErrorCode.NO_CONTENT);
            return;
        } catch (Exception exception) {
            this.onRequestError(com.here.android.mpa.search.ErrorCode.UNKNOWN);
            return;
        }
        this.onResponse(umResp);
    }

    private static void runOnUiThread(Runnable runnable) {
        // When main-thread callbacks are enabled, the runnable is posted to the UI handler and
        // runs later; otherwise it runs inline on the thread that delivered the result.
        if(MapSettings.isMainThreadCallbacks()) {
            UiThreadHandler.post(runnable);
        } else {
            runnable.run();
        }

    }

    public static void initRequestRegistry(ImplAccessor<AbstractRequest, UrbanRequestBase> accessor,
            ImplCreator<AbstractRequest, UrbanRequestBase> creator) {
    }

    public void setOriginName(String originName) {
        this.request.setOriginName(originName);
    }

    public void setDestinationName(String destinationName) {
        this.request.setDestinationName(destinationName);
    }

    public void setLabel(String label) {
        this.request.setLabel(label);
    }

    @Override
	protected ServiceResponse<UMType> parse(byte[] data) throws ResponseParseException {
        ServiceResponse<UMType> umResp = null;

        try {
            umResp = this.createParser().parse(new String(data, Charset.forName("UTF-8")), this.request);
        } catch (ResponseFormatException exc1) {
            throw new ResponseParseException(exc1.getMessage());
        } catch (ServiceException exc2) {
            throw new ResponseParseException(exc2.getMessage());
        }

        return umResp;
    }

    /**
     * A denied permission calls deliverError directly, without the runOnUiThread dispatch that the
     * other error paths use.
     */
    public void execute() {
        if(this.requestCodes != null) {
            new RequestTask(this.requestCodes) {
                @Override
                protected void onNotPermitted() {
                    UrbanRequestBase.this.deliverError(ErrorCode.OPERATION_NOT_ALLOWED, null);
                }

                @Override
                protected void onPermitted() {
                    UrbanRequestBase.this.startRequest();
                }
            }.check();
        } else {
            this.startRequest();
        }
    }

	@Override
	protected void onResponse(final ServiceResponse<UMType> result) {
        UrbanRequestBase.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // There are three outcomes. A service error is mapped and delivered with its
                // message, or an empty string if it has none. A present result is converted by the
                // subclass and passed to onSuccess. A response with neither becomes
                // INVALID_RESPONSE.
                if(result.hasError()) {
                    UrbanRequestBase.this.deliverError(UrbanRequestBase.this
                            .convertUmError((ErrorResponse)result.error.get()),
                            ((ErrorResponse)result.error.get()).message.orElse(""));
                } else if(result.result.isPresent()) {
                    UrbanRequestBase.this.listener.onSuccess(UrbanRequestBase
                            .this.convertResult(result.result.get()));
                } else {
                    UrbanRequestBase.this.deliverError(ErrorCode.INVALID_RESPONSE, null);
                }

            }
        });
        // Set after dispatch; when callbacks are posted to the UI thread, the listener may not
        // have run yet at this point.
        this.completed.set(true);
    }

    @Override
	protected void onRequestError(final com.here.android.mpa.search.ErrorCode errorCode) {
        UrbanRequestBase.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UrbanRequestBase.this.deliverError(UrbanRequestBase.this.convertSearchError(errorCode), null);
            }
        });
        this.completed.set(true);
    }

    /**
     * Supplies the parser that parse uses for this request's response type.
     */
    protected abstract ResponseParser<UMType, UMReqType> createParser();

    /**
     * Maps the parsed service model to the SDK result handed to onSuccess.
     */
    protected abstract SDKType convertResult(UMType result);

    /**
     * Called by deliverError just before the listener's onError.
     */
    protected abstract void onRequestFinished();
}
