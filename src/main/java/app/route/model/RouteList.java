/*
 * Turns a routing response tree into an immutable-looking result made of connections (trips),
 * operators, alerts and attribution links, plus flags and a context string read from the
 * Connections element. The static parse method works in a fixed order. It reads turn-by-turn
 * maneuver groups first, then attributions and alerts, and only then the connections. Each
 * connection section links back to those earlier collections by its section id, or for walking
 * sections by a maneuver group id. The constructor swaps null collections for empty ones, so the
 * getters, equals and hashCode can use them without null checks.
 */
package app.route.model;

import app.route.Attributes;
import app.route.RouteQuery;
import app.route.RouteUtils;
import app.route.TransportMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Holds one parsed route list. After construction its collection fields are never null, and its
 * optional scalars are wrapped in Maybe.
 */
public class RouteList {
    /**
     * Optional capability flags copied from the Connections element's sup_* attributes. They are
     * empty when the attribute is absent.
     */
    public final Maybe<Boolean>        supportsChanges;
    public final Maybe<Boolean>        supportsProduct;
    public final Maybe<Boolean>        supportsSpeed;
    /**
     * Optional expiry taken from the valid_until attribute of the Connections element.
     */
    public final Maybe<Date>           validUntil;
    /**
     * These four collections are set once by the constructor and exposed only through read-only
     * views. An empty collection stands in for absent input.
     */
    private Collection<Operator>      operators;
    private List<Connection>                trips;
    private Collection<Link  >       attributions;
    private Collection<Alert>    alerts;
    /**
     * Parsed from allow_direction. It falls back to BOTH when the attribute is absent or
     * unrecognised, so parse never produces null here.
     */
    public final RouteQuery.AllowedDirection  direction;
    public final Maybe<Boolean>        supportsMaxDist;
    /**
     * Read from the root element, not from Connections as the other attributes are.
     */
    public final Maybe<String >        serviceUrl;
    /**
     * Required. The constructor throws NullPointerException if it is null.
     */
    public final String            context;

    /**
     * Returns null, not an empty collection, in three cases: Operators is absent, it has no Op
     * child, or the Op list is empty. Otherwise it returns one Operator per Op element, in
     * document order.
     */
    protected static Collection<Operator> parseOperators(XmlNode root) {
        // The isMissing checks run before each getChild and getChildren call, so those calls only
        // see nodes that exist.
        if (root.isMissing("Operators")) {
            return null;
        }
        XmlNode operators = root.getChild("Operators");
        if (operators.isMissing("Op")) {
            return null;
        }
        XmlNodeList opElements = operators.getChildren("Op");
        if (opElements.size() <= 0) return null;
        Collection<Operator> list = new ArrayList<>(opElements.size());
        for (XmlNode op : opElements) {
            list.add(Operator.parse(op));
        }
        return list;
    }

    /**
     * Works like parseOperators but uses the null-returning find variants. It returns null when
     * there is no Attributions element or no Link child.
     */
    protected static Collection<Link> parseAttributions(XmlNode root) {
        XmlNode attributions = root.findChild("Attributions");
        if (attributions == null) {
            return null;
        }
        XmlNodeList attrElements = attributions.findChildren("Link");
        if (attrElements == null || attrElements.size() <= 0) return null;
        Collection<Link> list = new ArrayList<>(attrElements.size());
        for (XmlNode attr : attrElements) {
            list.add(Link.parse(attr));
        }
        return list;
    }

    /**
     * Reads a whole response. The Connections child is required, while Guidance, Alerts, Tariff
     * and most attributes are optional. A section without a duration attribute whose endpoints
     * lack times makes the whole parse fail with IllegalArgumentException.
     */
    public static RouteList parse(XmlNode root) {
        // Fetched up front because attributions, connections, operators and the list-level
        // attributes all come from this element.
        XmlNode connectionsElement = root.getChild("Connections");
        XmlNodeList guidanceElements = null;
        // Try to parse guidance if there is.
        XmlNode guidance = root.findChild("Guidance");
        // Stays null when there is no Guidance element or it has no Maneuvers children. Later
        // lookups test for null before using it.
        List<ManeuverGroup> maneuverGroups = null;
        if (guidance != null) {
            // Get <Maneuvers items.
            guidanceElements = guidance.findChildren("Maneuvers");
            // Create maneuver groups.
            if (guidanceElements != null && guidanceElements.size() > 0) {
                maneuverGroups = new ArrayList<>(guidanceElements.size());
                for (XmlNode guidanceElement : guidanceElements) {
                    // Get maneuvers for the group.
                    XmlNodeList maneuverElements = guidanceElement.getChildren("Maneuver");
                    // Create all maneuvers in the group.
                    List<Maneuver> maneuvers = new ArrayList<>(maneuverElements.size());
                    for (XmlNode maneuverElement : maneuverElements) {
                        Attributes maneuverAttrs = Attributes.of(maneuverElement);
                        // The action string is matched case-insensitively against a fixed set of
                        // names. A missing or unknown value gives UNDEFINED, because
                        // equalsIgnoreCase(null) is false. For example, "LEFTTURN" maps to
                        // LEFT_TURN.
                        String actionString = maneuverAttrs.getString("action");
                        // @formatter:off
                        Maneuver.Action action =
                                "depart".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.DEPART :
                                "departAirport".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.DEPART_AIRPORT :
                                "arrive".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.ARRIVE :
                                "arriveAirport".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.ARRIVE_AIRPORT :
                                "arriveLeft".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.ARRIVE_LEFT :
                                "arriveRight".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.ARRIVE_RIGHT :
                                "leftLoop".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.LEFT_LOOP :
                                "leftUTurn".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.LEFT_UTURN :
                                "sharpLeftTurn".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.SHARP_LEFT_TURN :
                                "leftTurn".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.LEFT_TURN :
                                "slightLeftTurn".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.SLIGHT_LEFT_TURN :
                                "continue".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.CONTINUE :
                                "slightRightTurn".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.SLIGHT_RIGHT_TURN :
                                "rightTurn".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.RIGHT_TURN :
                                "sharpRightTurn".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.SHARP_RIGHT_TURN :
                                "rightUTurn".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.RIGHT_UTURN :
                                "rightLoop".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.RIGHT_LOOP :
                                "leftExit".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.LEFT_EXIT :
                                "rightExit".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.RIGHT_EXIT :
                                "leftRamp".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.LEFT_RAMP :
                                "rightRamp".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.RIGHT_RAMP :
                                "leftFork".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.LEFT_FORK :
                                "middleFork".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.MIDDLE_FORK :
                                "rightFork".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.RIGHT_FORK :
                                "leftMerge".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.LEFT_MERGE :
                                "rightMerge".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.RIGHT_MERGE :
                                "nameChange".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.NAME_CHANGE :
                                "trafficCircle".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.TRAFFIC_CIRCLE :
                                "ferry".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.FERRY :
                                "leftRoundaboutExit1".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.LEFT_ROUNDABOUT_EXIT_1 :
                                "leftRoundaboutExit2".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.LEFT_ROUNDABOUT_EXIT_2 :
                                "leftRoundaboutExit3".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.LEFT_ROUNDABOUT_EXIT_3 :
                                "leftRoundaboutExit4".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.LEFT_ROUNDABOUT_EXIT_4 :
                                "leftRoundaboutExit5".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.LEFT_ROUNDABOUT_EXIT_5 :
                                "leftRoundaboutExit6".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.LEFT_ROUNDABOUT_EXIT_6 :
                                "leftRoundaboutExit7".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.LEFT_ROUNDABOUT_EXIT_7 :
                                "leftRoundaboutExit8".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.LEFT_ROUNDABOUT_EXIT_8 :
                                "leftRoundaboutExit9".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.LEFT_ROUNDABOUT_EXIT_9 :
                                "leftRoundaboutExit10".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.LEFT_ROUNDABOUT_EXIT_10 :
                                "leftRoundaboutExit11".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.LEFT_ROUNDABOUT_EXIT_11 :
                                "leftRoundaboutExit12".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.LEFT_ROUNDABOUT_EXIT_12 :
                                "rightRoundaboutExit1".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.RIGHT_ROUNDABOUT_EXIT_1 :
                                "rightRoundaboutExit2".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.RIGHT_ROUNDABOUT_EXIT_2 :
                                "rightRoundaboutExit3".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.RIGHT_ROUNDABOUT_EXIT_3 :
                                "rightRoundaboutExit4".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.RIGHT_ROUNDABOUT_EXIT_4 :
                                "rightRoundaboutExit5".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.RIGHT_ROUNDABOUT_EXIT_5 :
                                "rightRoundaboutExit6".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.RIGHT_ROUNDABOUT_EXIT_6 :
                                "rightRoundaboutExit7".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.RIGHT_ROUNDABOUT_EXIT_7 :
                                "rightRoundaboutExit8".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.RIGHT_ROUNDABOUT_EXIT_8 :
                                "rightRoundaboutExit9".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.RIGHT_ROUNDABOUT_EXIT_9 :
                                "rightRoundaboutExit10".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.RIGHT_ROUNDABOUT_EXIT_10 :
                                "rightRoundaboutExit11".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.RIGHT_ROUNDABOUT_EXIT_11 :
                                "rightRoundaboutExit12".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.RIGHT_ROUNDABOUT_EXIT_12 :
                                "enter".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.ENTER :
                                "change".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.CHANGE :
                                "leave".equalsIgnoreCase(actionString) ?
                                Maneuver.Action.LEAVE :
                                        Maneuver.Action.UNDEFINED;

                        // Direction follows the same pattern as action: a case-insensitive match,
                        // with UNDEFINED when the value is absent or unknown.
                        String directionStr = maneuverAttrs.getString("direction");
                        Maneuver.Direction direction =
                                "forward".equalsIgnoreCase(directionStr) ?
                                Maneuver.Direction.FORWARD :
                                "right".equalsIgnoreCase(directionStr) ?
                                Maneuver.Direction.RIGHT :
                                "left".equalsIgnoreCase(directionStr) ?
                                Maneuver.Direction.LEFT :
                                "bearRight".equalsIgnoreCase(directionStr) ?
                                Maneuver.Direction.BEAR_RIGHT :
                                "lightRight".equalsIgnoreCase(directionStr) ?
                                Maneuver.Direction.LIGHT_RIGHT :
                                "hardRight".equalsIgnoreCase(directionStr) ?
                                Maneuver.Direction.HARD_RIGHT :
                                "uTurnRight".equalsIgnoreCase(directionStr) ?
                                Maneuver.Direction.UTURN_RIGHT :
                                "uTurnLeft".equalsIgnoreCase(directionStr) ?
                                Maneuver.Direction.UTURN_LEFT :
                                "hardLeft".equalsIgnoreCase(directionStr) ?
                                Maneuver.Direction.HARD_LEFT :
                                "lightLeft".equalsIgnoreCase(directionStr) ?
                                Maneuver.Direction.LIGHT_LEFT :
                                "bearLeft".equalsIgnoreCase(directionStr) ?
                                Maneuver.Direction.BEAR_LEFT :
                                        Maneuver.Direction.UNDEFINED;

                        // @formatter:on
                        long duration = RouteUtils.parseDuration(maneuverAttrs.getString("duration"));
                        // instruction, duration and graph use the strict getters, while
                        // next_number, next_road and distance are optional and may be null.
                        String instruction = maneuverAttrs.getString("instruction");
                        Polyline graph = Polyline.parse(maneuverAttrs.getString("graph"));
                        String nextNumber = maneuverAttrs.optString("next_number");
                        String nextRoad = maneuverAttrs.optString("next_road");
                        Integer distance = maneuverAttrs.optInteger("distance");

                        maneuvers.add(new Maneuver(action, direction, duration, instruction, graph,
                                nextNumber, nextRoad, distance));
                    }

                    // A group's id is optional. Walking sections can only find a group that has an
                    // id, and other sections find groups through the section ids read on the next
                    // line.
                    Attributes groupAttrs = Attributes.of(guidanceElement);
                    String id = groupAttrs.optString("id");
                    Collection<String> legsId = RouteUtils.parseSectionIds(guidanceElement);
                    maneuverGroups.add(new ManeuverGroup(maneuvers, id, legsId));
                }
            }
        }

        // Parsed before the connections so that each section can pick out the links whose section
        // ids include its own id.
        Collection<Link> attributions = parseAttributions(connectionsElement);

        // Alerts from every Alerts element are merged into one flat collection. This stays null
        // when there are none, and the constructor then substitutes an empty set.
        XmlNodeList alertsElements = root.findChildren("Alerts");
        Collection<Alert> alerts = null;
        // If there are "Alerts" in the response
        if (alertsElements != null && alertsElements.size() > 0) {
            alerts = new ArrayList<>();
            // Iterate over <Alerts elements
            for (int i = 0; i < alertsElements.size(); i++) {
                XmlNodeList alertElements = alertsElements.get(i).findChildren("Alert");
                // For every <Alert element in the <Alerts
                if (alertElements != null && alertElements.size() > 0) {
                    for (int j = 0; j < alertElements.size(); j++) {
                        XmlNode   alertElement  = alertElements.get(j);
                        // id, operator, origin and info are read with the strict getter. severity,
                        // the validity dates and the nested Link and Branding are optional.
                        String     id             = Attributes.of(alertElement).getString("id");
                        String     opString       = Attributes.of(alertElement).getString("operator");
                        OperatorInfo  operatorInfo   = new OperatorInfo(opString);
                        String origin         = Attributes.of(alertElement).getString("origin");
                        String header         = Attributes.of(alertElement).getString("info");
                        List<AlertDetail>  details        = AlertParser.parseDetails(alertElement);
                        String     severity       = Attributes.of(alertElement).optString("severity");
                        Link         link;
                        {
                            // Only the first Link child is kept. Any others are ignored.
                            XmlNodeList links = alertElement.findChildren("Link");
                            if (links == null || links.size() <= 0) {
                                link = null;
                            }
                            else {
                                link = Link.parse(links.get(0));
                            }
                        }

                        Date valid_from  = Attributes.of(alertElement).optDate("valid_from");
                        Date valid_till  = Attributes.of(alertElement).optDate("valid_till");
                        Branding branding;
                        {
                            // A Branding element with no At child still produces a Branding
                            // object, but with every field null. An alert without Branding gets a
                            // null branding.
                            if (alertElement.isMissing("Branding")) {
                                branding = null;
                            }
                            else {
                                XmlNode at =
                                        alertElement.getChild("Branding");
                                at = at.findChild("At");
                                String  tweetUser;
                                String  tweetId;
                                String      tweetAvatar;
                                Date   tweetTime;
                                String  tweetFullName;
                                if (at == null) {
                                    tweetUser      = null;
                                    tweetId        = null;
                                    tweetAvatar    = null;
                                    tweetTime      = null;
                                    tweetFullName  = null;
                                }
                                else {
                                    tweetId =
                                            Attributes.of(at).optString("tweetId");
                                    tweetTime =
                                            Attributes.of(at).optDate("tweetTime");
                                    tweetFullName =
                                            Attributes.of(at).optString("tweetFullName");
                                    tweetUser =
                                            Attributes.of(at).optString("tweetUser");
                                    tweetAvatar =
                                            Attributes.of(at).optString("tweetAvatar");
                                }

                                branding = new Branding(tweetId, tweetTime, tweetFullName, tweetUser, tweetAvatar);
                            }
                        }

                        // Alerts are attached to sections later by comparing these ids with each
                        // section's id.
                        Collection<String> sections = RouteUtils.parseSectionIds(alertElement);

                        alerts.add(new Alert(id, operatorInfo, origin, header, details,
                                        severity, link, valid_from, valid_till, branding, sections));
                    }
                }
            }
        }
        
        List<Connection> trips;
        XmlNodeList connections;
        // The assignment inside the condition runs only when Connection children exist. That is
        // why connections is definitely assigned in the else branch. Zero connections gives null
        // trips, and the constructor turns that into an empty list.
        if (connectionsElement.isMissing("Connection")
                || (connections = connectionsElement.getChildren("Connection")).size() <= 0) {
            trips = null;
        }
        else {
            trips = new ArrayList<>(connections.size());
            for (XmlNode connection : connections) {
                // Parse fares if there is Tariff.
                List<FareGroup> fareGroups = null;
                // fareGroups is built per connection. It is both stored on the Connection and used
                // to pick fares for that connection's sections.
                if (!connection.isMissing("Tariff")) {
                    XmlNode tariff = connection.getChild("Tariff");
                    // Tickets is preferred, with Fares used only when findChildren returns null.
                    // An empty Tickets list does not trigger the fallback and leaves fareGroups
                    // null.
                    XmlNodeList tickets = tariff.findChildren("Tickets");
                    if (tickets == null) {
                        tickets = tariff.findChildren("Fares");
                    }
                    if (tickets != null && tickets.size() > 0) {
                        fareGroups = new ArrayList<>(tickets.size());
                        for (XmlNode group : tickets) {
                            XmlNodeList ticketSources = group.findChildren("Ticket");
                            // Inside each group, Ticket children are preferred, and Fare is used
                            // only when none are found.
                            if (ticketSources == null) {
                                ticketSources = group.getChildren("Fare");
                            }
                            List<Fare> fares = new ArrayList<>(ticketSources.size());
                            for(XmlNode item : ticketSources) {
                                fares.add(Fare.parse(item));
                            }
                            fareGroups.add(new FareGroup(fares));
                        }
                    }
                }

                // Parse legs.
                XmlNodeList legs = connection.getChild("Sections").getChildren("Sec");
                // Every connection needs a Sections element with Sec children. Each Sec becomes
                // one Section, in order.
                List<Section> connectionLegs = new ArrayList<>(legs.size());
                for (XmlNode leg : legs) {
                    Departure leftEndpoint  = Departure.parse(leg.getChild("Dep"));
                    Arrival rightEndpoint = Arrival.parse(leg.getChild("Arr"));
                    Polyline graph;
                    {
                        // An explicit graph child takes priority. When it is absent, the graph may
                        // be rebuilt from maneuvers further down.
                        if (leg.isMissing("graph")) {
                            graph = null;
                        }
                        else {
                            graph = Polyline.parse(leg.getChildText("graph"));
                        }
                    }

                    int     distance;
                    TransportMode mode;
                    long    duration;
                    List<Stop> stops;
                    Attributes  attrs = Attributes.of(leg);
                    List<Maneuver> maneuvers = null;
                    // A Walk child marks a walking section. Any other section must have a Journey
                    // child.
                    XmlNode walk = leg.findChild("Walk");
                    // For Walk leg.
                    if (walk != null) {
                        Attributes walkAttrs = Attributes.of(walk);
                        // Links this walk to a guidance group by the group's id. The first group
                        // whose id equals the value wins, and the labelled break leaves the search
                        // block.
                        String maneuversId = walk.getAttribute("maneuvers_id", null);

                        // Get steps subcollection.
                        loop:
                        {
                            if (maneuversId != null &&
                                    maneuverGroups != null &&
                                    !maneuverGroups.isEmpty()) {
                                for (ManeuverGroup maneuverGroup : maneuverGroups) {
                                    if (maneuverGroup.id.isPresent() &&
                                            maneuversId.equals(maneuverGroup.id.get())) {
                                        maneuvers = maneuverGroup.getManeuvers();
                                        break loop;
                                    }
                                }
                            }
                        }
                        // Walking sections take distance and duration from the Walk element,
                        // always use the WALK mode, and never have stops.
                        distance  = walkAttrs.getInt("distance");
                        duration  = RouteUtils.parseDuration(walkAttrs.getString("duration"));
                        mode      = TransportMode.WALK;
                        stops     = null;
                    }
                    else {
                        // getChild is used here with no prior check, so a non-walking section is
                        // expected to carry a Journey element.
                        XmlNode  journey         = leg.getChild("Journey");
                        Attributes   journeyAttrs    = Attributes.of(journey);
                        // An absent or empty Stop list gives null stops. Otherwise each Stop keeps
                        // its station, optional arrival and departure times, and StopDetails.
                        XmlNodeList  stopElements            = journey.findChildren("Stop");
                        if (stopElements == null || stopElements.size() <= 0) {
                            stops = null;
                        }
                        else {
                            stops = new ArrayList<>(stopElements.size());
                            for (XmlNode stop_ : stopElements) {
                                Attributes stopAttrs = Attributes.of(stop_);
                                Station st_name = Station.parse(stop_.getChild("Stn"));
                                Date         arr     = stopAttrs.optDate("arr");
                                Date         dep     = stopAttrs.optDate("dep");
                                StopDetails is_pass  = StopDetails.parse(stop_);
                                stops.add(new Stop(st_name, arr, dep, is_pass));
                            }
                        }

                        // Get distance.
                        if (journeyAttrs.isMissing("distance")) {
                            // When no distance is given, it is computed from the endpoint
                            // coordinates and truncated to an int. For example, 1234.9 becomes
                            // 1234.
                            double dist = RouteUtils.distance(leftEndpoint.getCoordinate(), rightEndpoint.getCoordinate());
                            distance = Double.valueOf(dist).intValue();
                        } else {
                            distance = journeyAttrs.getInt("distance");
                        }

                        // Get duration.
                        if (journeyAttrs.isMissing("duration")) {
                            if (leftEndpoint.time.isPresent() && rightEndpoint.time.isPresent()) {
                                // When no duration is given, it is taken from the endpoint times
                                // in whole seconds. Departing at 10:00:00 and arriving at 10:25:30
                                // gives 1530000 ms, and 1530000 / 1000 = 1530 s. Any sub-second
                                // remainder is dropped.
                                long dur = rightEndpoint.time.get().getTime() - leftEndpoint.time.get().getTime();
                                duration = dur / 1000;
                            } else {
                                // The exception stops the entire parse, not just this section.
                                throw new IllegalArgumentException("Departure and Arrival should have times set.");
                            }
                        } else {
                            duration = journeyAttrs.getLong("duration");
                        }

                        // The mode attribute is read from the Sec element, not from Journey. When
                        // it is absent, the departure product's mode is used, and the result is
                        // null when there is no product or the product has no mode.
                        if (!attrs.isMissing("mode")) {
                            mode = TransportMode.fromCode(attrs.getInt("mode"));
                        }
                        else {
                            if (!leftEndpoint.product.isPresent()) {
                                mode = null;
                            }
                            else {
                                mode = leftEndpoint.product.get().mode.orElse(null);
                            }
                        }
                    }
                    
                    // Fares, attributions, alerts and section-id-based maneuvers are only linked
                    // when the section has an id. A section with no id keeps them all null.
                    String id = attrs.optString("id");
                    List<Fare> fares = null;
                    List<Link> attrs_ = null;
                    List<Alert> alerts_ = null;
                    if (id != null) {
                        // A fare is collected from every group whose fare lists this section id.
                        // If groups exist but none match, the result is an empty list rather than
                        // null.
                        if (fareGroups != null && !fareGroups.isEmpty()) {
                            fares = new ArrayList<>();
                            for (FareGroup group_ : fareGroups) {
                                for (Fare fare : group_) {
                                    if (fare.getSectionIds().contains(id)) {
                                        fares.add(fare);
                                    }
                                }
                            }
                        }
                        if (attributions != null && !attributions.isEmpty()) {
                            attrs_ = new ArrayList<>();
                            for (Link attr : attributions) {
                                if (attr.getSectionIds().contains(id)) {
                                    attrs_.add(attr);
                                }
                            }
                        }
                        // The flat alerts list is searched in its parse order, so each matching
                        // alert appears once, in the order the alerts were read.
                        if (alerts != null && !alerts.isEmpty()) {
                            alerts_ = new ArrayList<>();
                            for (Alert alert : alerts) {
                                if (alert.getSectionIds().contains(id)) {
                                    alerts_.add(alert);
                                }
                            }
                        }
                        // Only reached when the walk lookup found no group. This covers
                        // non-walking sections and walking sections without a usable maneuvers_id.
                        // Maneuvers from every group naming this section are appended in group
                        // order.
                        if (maneuvers == null &&
                                maneuverGroups != null && !maneuverGroups.isEmpty()) {
                            maneuvers = new ArrayList<>();
                            for (ManeuverGroup group_ : maneuverGroups) {
                                if (group_.getSectionIds().contains(id)) {
                                    maneuvers.addAll(group_.getManeuvers());
                                }
                            }
                        }
                    }

                    // Without an own graph, build it from the maneuvers' graphs.
                    if (graph == null && maneuvers != null && !maneuvers.isEmpty()) {
                        List<GeoPoint> parts = new ArrayList<>();
                        for (Maneuver maneuver : maneuvers) {
                            parts.addAll(maneuver.graph.getPoints());
                        }
                        graph = new Polyline(parts);
                    }

                    // uncertainty is optional and stays null when absent.
                    Integer             uncertainty = attrs.optInteger("uncertainty");
                    Section leg_ = new Section(uncertainty, id, mode, leftEndpoint, rightEndpoint, graph,
                            distance, duration, stops, fares, maneuvers, attrs_, alerts_);
                    connectionLegs.add(leg_);
                }

                // Parse the connection.
                Attributes  attrs        = Attributes.of(connection);
                // Unlike the per-section values, the connection's id, transfers and duration are
                // required and are read straight from the attributes rather than derived.
                String         id           = attrs.getString("id");
                int transfer       = attrs.getInt("transfers");
                long          duration     = attrs.getLong("duration");
                Departure leftEndpoint   = Departure.parse(connection.getChild("Dep"));
                Arrival rightEndpoint  = Arrival.parse(connection.getChild("Arr"));
                Boolean             alternative  = attrs.optBoolean("alt");
                Boolean             hasAlternative = attrs.optBoolean("has_alt");
                Boolean             ridable      = attrs.optBoolean("ridable");
                String         walkContext  = attrs.optString("walk_ctx");

                Connection connection_ = new Connection(id, transfer, duration, leftEndpoint, rightEndpoint,
                        connectionLegs, fareGroups, alternative, hasAlternative, ridable, walkContext);
                trips.add(connection_);
            }
        }

        // Operators are parsed last, but they depend on nothing parsed earlier.
        Collection<Operator> operators = parseOperators(connectionsElement);

        Attributes attrs        = Attributes.of(root);
        Attributes attrs_       = Attributes.of(connectionsElement);
        String    context  = attrs_.getString("context");
        String    serverUrl  = attrs.optString("serviceUrl");
        // Each enum's value string is compared case-insensitively with allow_direction, in the
        // order BACKWARD, FORWARD, NONE. When the attribute is absent or matches none of them, the
        // result is BOTH.
        RouteQuery.AllowedDirection direction =
                RouteQuery.AllowedDirection.BACKWARD.value.equalsIgnoreCase(attrs_.optString("allow_direction")) ?
                RouteQuery.AllowedDirection.BACKWARD :
                RouteQuery.AllowedDirection.FORWARD.value.equalsIgnoreCase(attrs_.optString("allow_direction")) ?
                RouteQuery.AllowedDirection.FORWARD :
                RouteQuery.AllowedDirection.NONE.value.equalsIgnoreCase(attrs_.optString("allow_direction")) ?
                RouteQuery.AllowedDirection.NONE : RouteQuery.AllowedDirection.BOTH;
        Boolean supportsMaxDist = attrs_.optBoolean("sup_max_dist");
        Boolean supportsChanges = attrs_.optBoolean("sup_changes");
        Boolean supportsProduct = attrs_.optBoolean("sup_prod");
        Boolean supportsSpeed   = attrs_.optBoolean("sup_speed");
        Date validUntil       = attrs_.optDate("valid_until");
        return new RouteList(context, serverUrl, direction,
                trips, maneuverGroups, operators, alerts, supportsMaxDist, supportsChanges,
                supportsProduct, supportsSpeed, validUntil, attributions);
    }

    /**
     * Normalises absent input. A null trips or attributions becomes an empty list, and a null
     * operators or alerts becomes an empty set, so later code never checks for null. The passed
     * collections themselves are stored, not copied.
     */
    public RouteList(String context, String serviceUrl, RouteQuery.AllowedDirection direction,
                     List<Connection> trips,
                     List<ManeuverGroup> maneuvers,
                     Collection<Operator> operators,
                     Collection<Alert> alerts,
                     Boolean supportsMaxDist,
                     Boolean supportsChanges,
                     Boolean supportsProduct,
                     Boolean supportsSpeed,
                     Date validUntil,
                     Collection<Link> attributions) {
        // context is the one mandatory value. equals and hashCode call methods on it without a
        // null check.
        if (context == null) {
            throw new NullPointerException("RouteList context can't be null.");
        }
        if (trips == null) {
            trips = Collections.emptyList();
        }
        if (maneuvers == null) {
            maneuvers = Collections.emptyList();
        }
        if (operators == null) {
            operators = Collections.emptySet();
        }
        if (alerts == null) {
            alerts = Collections.emptySet();
        }
        if (attributions == null) {
            attributions = Collections.emptyList();
        }

        // Nullable scalars are wrapped once here so readers test isPresent instead of comparing
        // with null.
        this.serviceUrl        = Maybe.ofNullable(serviceUrl);
        this.context           = context;
        this.direction         = direction;
        this.trips             = trips;
        this.operators         = operators;
        this.alerts            = alerts;
        this.supportsSpeed     = Maybe.ofNullable(supportsSpeed);
        this.supportsMaxDist   = Maybe.ofNullable(supportsMaxDist);
        this.supportsChanges   = Maybe.ofNullable(supportsChanges);
        this.supportsProduct   = Maybe.ofNullable(supportsProduct);
        this.validUntil        = Maybe.ofNullable(validUntil);
        this.attributions      = attributions;
    }

    /**
     * Returns a read-only view, not a copy. Callers cannot change it, but they see any change made
     * to the underlying collection.
     */
    public Collection<Alert> getAlerts() {
        return Collections.unmodifiableCollection(alerts);
    }

    public Collection<Link> getAttributions() {
        return Collections.unmodifiableCollection(attributions);
    }

    public Collection<Operator> getOperators() {
        return Collections.unmodifiableCollection(operators);
    }

    /**
     * Requires an exact class match, so a subclass instance is never equal to a RouteList.
     * serviceUrl and alerts take no part in the comparison, and hashCode uses the same fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || RouteList.class != o.getClass()) return false;

        RouteList listResult = (RouteList) o;

        return context.equals(listResult.context) &&
                direction == listResult.direction &&
                supportsMaxDist.equals(listResult.supportsMaxDist) &&
                supportsChanges.equals(listResult.supportsChanges) &&
                supportsProduct.equals(listResult.supportsProduct) &&
                supportsSpeed.equals(listResult.supportsSpeed) &&
                validUntil.equals(listResult.validUntil) &&
                trips.equals(listResult.trips) &&
                operators.equals(listResult.operators) &&
                attributions.equals(listResult.attributions);

    }

    /**
     * A read-only view over the trips list, which is empty rather than null when no connections
     * were parsed.
     */
    public List<Connection> getTrips() {
        return Collections.unmodifiableList(trips);
    }

    /**
     * Combines the same ten fields that equals compares, in the same order, multiplying by 31 at
     * each step. Any field added to equals must be added here too, or equal objects could hash
     * differently.
     */
    @Override
    public int hashCode() {
        int result = context.hashCode();
        result = 31 * result + direction.hashCode();
        result = 31 * result + supportsMaxDist.hashCode();
        result = 31 * result + supportsChanges.hashCode();
        result = 31 * result + supportsProduct.hashCode();
        result = 31 * result + supportsSpeed.hashCode();
        result = 31 * result + validUntil.hashCode();
        result = 31 * result + trips.hashCode();
        result = 31 * result + operators.hashCode();
        result = 31 * result + attributions.hashCode();
        return result;
    }
}
