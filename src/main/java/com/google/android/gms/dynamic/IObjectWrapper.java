/*
 * Binds the IObjectWrapper descriptor to a Binder stub and a proxy so an object can be passed
 * across processes as an IBinder. A stub registers itself under the descriptor, and asInterface
 * uses that registration to return the stub directly in the same process or to wrap a remote
 * binder in ObjectWrapperProxy. The interface declares no methods of its own, so onTransact
 * answers only the descriptor query.
 */
package com.google.android.gms.dynamic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IObjectWrapper extends IInterface {

    abstract class ObjectWrapperBinder extends Binder implements IObjectWrapper {

        public ObjectWrapperBinder() {
        	// Registering under the descriptor is what lets queryLocalInterface in asInterface
        	// find this object without a proxy.
        	attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper");
        }

        public static IObjectWrapper asInterface(IBinder binder) {
            IObjectWrapper wrapper;
            if (binder == null) {
                wrapper = null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
                if (localInterface != null && (localInterface instanceof IObjectWrapper)) {
                    wrapper = (IObjectWrapper) localInterface;
                } else {
                    wrapper = new ObjectWrapperProxy(binder);
                }
            }
            return wrapper;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        	boolean handled;
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    // Answers the interface-descriptor probe; every other code goes to Binder's
                    // default handling.
                    reply.writeString("com.google.android.gms.dynamic.IObjectWrapper");
                    handled = true;
                    break;
                default:
                    handled = super.onTransact(code, data, reply, flags);
                    break;
            }
            return handled;
        }

        static final class ObjectWrapperProxy implements IObjectWrapper {
            private IBinder binder;

            ObjectWrapperProxy(IBinder binder) {
                this.binder = binder;
            }

            public final IBinder asBinder() {
                return binder;
            }
        }
    }
}
