/*
 * Builds a departure-board request for transit stations, either around a coordinate or for a set
 * of station ids, and turns the parsed board data into an SDK result. The setters forward paging,
 * time, limits and transport filters to the wrapped transit request. The shared base runs and
 * parses that request. Analytics record whether any departure carried real-time data, or that the
 * request ended in an error.
 */
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.urbanmobility.Departure;
import com.here.android.mpa.urbanmobility.MultiBoardRequest;
import com.here.android.mpa.urbanmobility.MultiBoardResult;
import com.here.android.mpa.urbanmobility.RequestManager;
import com.here.android.mpa.urbanmobility.StationWithDepartureBoard;
import com.here.android.mpa.urbanmobility.TransportType;
import com.nokia.maps.AnalyticsTracker;
import com.nokia.maps.ClassPreloader;
import com.nokia.maps.ImplCreator;
import app.route.MultiBoardTransitRequest;
import app.route.ResponseParser;
import app.route.model.GeoPoint;
import app.route.model.MultiBoardData;

import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;

public class DepartureBoardRequest extends UrbanRequest<MultiBoardResult, MultiBoardData, MultiBoardTransitRequest> {

    static {
        ClassPreloader.preload(MultiBoardRequest.class);
    }

    /**
     * Must be set through setRequestFactory before toSdkRequest is called with a non-null request,
     * because that call dereferences it.
     */
    private static ImplCreator<MultiBoardRequest, DepartureBoardRequest> requestFactory;

    public DepartureBoardRequest(String sandbox, String productionApi, String appInfo, GeoCoordinate location, RequestManager.ResponseListener<MultiBoardResult> listener) {
        // The coordinate is copied into a latitude/longitude point, and 46 goes to the base as the
        // single request code whose permission execute checks.
        super(46, new MultiBoardTransitRequest(sandbox, productionApi, appInfo, new GeoPoint(location.getLatitude(), location.getLongitude())), listener);
    }

    public DepartureBoardRequest(String sandbox, String productionApi, String appInfo, Set<String> stationIds, RequestManager.ResponseListener<MultiBoardResult> listener) {
        super(46, new MultiBoardTransitRequest(sandbox, productionApi, appInfo, stationIds), listener);
    }


    /**
     * Returns null for a null request; otherwise the registered factory builds the SDK-facing
     * wrapper.
     */
    public static MultiBoardRequest toSdkRequest(DepartureBoardRequest request) {
        return request != null ? requestFactory.create(request) : null;
    }

    public static void setRequestFactory(ImplCreator<MultiBoardRequest, DepartureBoardRequest> requestFactory) {
        DepartureBoardRequest.requestFactory = requestFactory;
    }

    @Override
    protected MultiBoardResult convertResult(MultiBoardData result) {
        MultiBoardResultImpl r = new MultiBoardResultImpl(result);
        boolean realTimeExists = false;
        // The outer loop keeps pulling stations. While no real-time departure has been found, it
        // scans each station's departures and stops at the first one with real-time info. Once one
        // is found, the do-while drains the remaining stations without scanning them. Example: for
        // stations A, B and C where only B's second departure has real-time data, all of A is
        // scanned, B stops at its second departure, C is skipped, and trackDepartureBoard(true,
        // false) runs once. With no stations it reports false at once.
        Iterator stations = r.getStations().iterator();

        // Looks for any departure with real-time information, then reports the result.
        search:
        while (true) {
            StationWithDepartureBoard boardWithStation;
            do {
                if (!stations.hasNext()) {
                    AnalyticsTracker.getInstance().trackDepartureBoard(realTimeExists, false);
                    break search;
                }

                boardWithStation = (StationWithDepartureBoard) stations.next();
            } while (realTimeExists);

            Iterator iDepartures = boardWithStation.getDepartureBoard().getDepartures().iterator();

            while (iDepartures.hasNext() && !realTimeExists) {
                Departure departure = (Departure) iDepartures.next();
                if (departure.getRealTimeInfo() != null) {
                    realTimeExists = true;
                }
            }

        }

        return MultiBoardResultImpl.create(r);
    }

    @Override
    public void setLimit(int limit) {
        this.request.setLimit(limit);
    }

    public void setDepartureTime(Date departureTime) {
        this.request.setDepartureTime(departureTime);
    }

    /**
     * Converts the SDK enum set to the transit request's own types; the cast reaches a setter that
     * only the multi-board request has.
     */
    public void setTransportTypes(EnumSet<TransportType> transportTypes) {
        ((MultiBoardTransitRequest) this.request).setTransportTypes(TransportTypeConverter.convert(transportTypes));
    }

    public void setOptionFlag(boolean optionFlag) {
        this.request.setOptionFlag(optionFlag);
    }

    @Override
    protected ResponseParser<MultiBoardData, MultiBoardTransitRequest> createParser() {
        return ResponseParser.forMultiBoard();
    }

    public void setDepartureLimit(int departureLimit) {
        this.request.setDepartureLimit(departureLimit);
    }

    @Override
    protected void onRequestFinished() {
        // The base calls this from its error path before notifying the listener, so failed
        // requests are counted apart from the real-time tracking done in convertResult.
        AnalyticsTracker.getInstance().trackDepartureBoard(false, true);
    }

    public void setOffset(int offset) {
        this.request.setOffset(offset);
    }
}
