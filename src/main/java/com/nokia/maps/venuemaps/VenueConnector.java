/*
 * Models an undirected link of a given class between two nodes. VenueJsonParser.parseConnectors
 * builds these from node ids, and equality ignores the order of the two ends.
 */
package com.nokia.maps.venuemaps;

final class VenueConnector {

    interface Node {
        String getId();
    }

    private final String connectorClass;
    private final Node node1;
    private final Node node2;

    public VenueConnector(final String connectorClass, final Node node1, final Node node2) {
        // Rejects any null argument. The message names the null values and the ids of the others.
        // parseConnectors reaches this when a destination id is not among the venue's nodes.
        if (connectorClass == null || node1 == null || node2 == null) {
            throw new NullPointerException("connectorClass " + connectorClass +
                    ", node1 " + ((node1 == null) ? "null" : ("id " + node1.getId())) +
                    ", node2 " + ((node2 == null) ? "null" : ("id " + node2.getId())));
        }
        this.connectorClass = connectorClass;
        this.node1 = node1;
        this.node2 = node2;
    }

    @Override
    public final boolean equals(final Object obj) {
        final boolean ret;
        if (obj != null && obj instanceof VenueConnector) {
            final VenueConnector c = (VenueConnector) obj;
            // Nodes are compared by identity in either order, so A–B equals B–A when the class is
            // the same.
            ret = connectorClass.equals(c.connectorClass) &&
                ((node1 == c.node1 && node2 == c.node2) || (node1 == c.node2 && node2 == c.node1));
        } else {
            ret = false;
        }
        return ret;
    }

    @Override
    public final int hashCode() {
        // Uses only the class, so connectors that differ only in node order still hash alike, as
        // equals requires.
        return connectorClass.hashCode();
    }

}
