/*
 * Takes messages with what 66 that carry a ParcelableString and forwards the string to every
 * messenger in service.clients. Clients whose send throws RemoteException are dropped from both
 * client collections. Any other message code goes to the default Handler behaviour.
 */
package com.garlavan.android.guardianangel.guardianangelservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

class MessengerRelayHandler extends Handler {

    final GuardianAngelService service;

    MessengerRelayHandler(GuardianAngelService service) {
        super();
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 66:
                // relay the string to all registered clients
                Bundle bundle = msg.getData();
                // The bundle needs an app class loader to unparcel the app's own Parcelable types,
                // and Place's loader serves for this.
                bundle.setClassLoader(Place.class.getClassLoader());
                ParcelableString ps = bundle.getParcelable(GuardianAngelService.PARCELABLESTRING);
                String theString = ps.getValue();
                // Built once as a template; Message.obtain(relay) copies its fields and data for
                // each client.
                Message relay = Message.obtain(null, 66, 0, 0);
                relay.getData().putParcelable(GuardianAngelService.PARCELABLESTRING, new ParcelableString(theString));
                // iterate backwards so that clients that fail can be removed
                for (int i = service.clients.size() - 1; i >= 0; i--) {
                    try {
                        // each client gets its own copy: a message can be queued only once
                        service.clients.get(i).send(Message.obtain(relay));
                    } catch (RemoteException e) {
                        // The client is removed from both collections so that they stay in step.
                        service.registeredClients.remove(service.clients.get(i));
                        service.clients.remove(i);
                    }
                }
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
