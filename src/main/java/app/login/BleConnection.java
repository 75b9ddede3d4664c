/*
 * Wraps one BLE device address for a shared BleScanner, turning read, write and payload requests
 * into GATT operations on the scanner's single active BluetoothGatt and passing connection state
 * changes on to listeners. Every GATT call acts only when the scanner's current connection has
 * this same address, so an instance for another device gets false instead of touching the live
 * link. attach wires this object into a ClientListener as its fallback and copies the primary
 * connection's service map. reset asks the scanner to connect again with this instance, once a
 * context has been assigned.
 */
package app.login;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.checkout.ClientCallback;
import app.checkout.ClientListener;
import app.device.BaseConnection;
import app.session.TokenStore;

import java.util.HashMap;

public class BleConnection implements ClientCallback, ProgressListener {

    public BleScanner scanner       = null;
    public ClientListener clientListener         = null;
    public ProgressListener listener   = null;

    public HashMap<String,String[]> uuidMap    = null;

    public String address  = null;

    public Context context = null;

    public boolean connected   = false;

    public Logger logger   = null;

    /**
     * The logger is taken from the scanner, so a null scanner leaves logger null and every logging
     * step is skipped. uuidMap starts empty and is filled only by attach.
     */
    public BleConnection( final BleScanner scanner,
                   final String address ) {

        this.scanner = scanner;
        if ( null != this.scanner ) {

            logger  = this.scanner.logger;
        }

        this.address    = address;

        uuidMap  = new HashMap<>();
    }


    @Override
    public void reset() {

        // context is only ever assigned from outside this class; until then reset does nothing.
        if ( null != context ) {

            scanner.connect( context, this );
        }
    }


    public void disconnect() {

        // With no scanner there is no GATT to release, so only this instance's flag is cleared.
        if ( null == scanner ) {
            connected   = false;    //Non-actionable disconnect request
            return;
        }

        if ( null != scanner.connection && null != scanner.bluetoothGatt ) {
            // Teardown runs only when the scanner's active connection is for this address; a call
            // for any other address leaves the current link untouched.
            if ( scanner.connection.address.equals(address) ) {

                BleConnection current;
                BluetoothGatt currentGatt;

                // Both shared references are cleared before the GATT is disconnected and closed,
                // so onWrite, onPayload and onReadError then see null and return false instead of
                // using a GATT that is shutting down.
                current = scanner.connection;
                scanner.connection = null;

                if ( null != current ) {

                    current.connected  = false;
                }

                currentGatt = scanner.bluetoothGatt;
                scanner.bluetoothGatt = null;

                if ( null != currentGatt ) {

                    // closeOnDisconnect lets the scanner run its own close step on the GATT before
                    // the disconnect and close calls.
                    if ( scanner.closeOnDisconnect )
                        scanner.close( currentGatt );

                    currentGatt.disconnect();

                    currentGatt.close();
                }
            }
        }
    }


    @Override
    public boolean onReadError( String serviceUUID, String characteristicUUID ) {

        boolean success = false;

        if ( null != logger ) {
            String logMsg = "Read data from device for <characteristicUUID = " + characteristicUUID + ">";
            logger.log( logMsg );
        }

        // Despite its name, this method issues a characteristic read. The characteristic is built
        // with an empty byte array because a read sends no data. It returns false when there is no
        // active link, the address differs, or the characteristic cannot be created.
        if ( null != scanner.connection && null != scanner.bluetoothGatt ) {
            if ( address.equals(scanner.connection.address) ) {

                BluetoothGattCharacteristic currentGattChar =
                        scanner.createCharacteristic( new byte[0], serviceUUID, characteristicUUID );
                if ( null != currentGattChar ) {

                    Log.d( BleScanner.class.getSimpleName(), "READ characteristic: " + characteristicUUID );
                    success = scanner.bluetoothGatt.readCharacteristic( currentGattChar );
                }
                else {
                    Log.d( BleScanner.class.getSimpleName(), "READ gc is null: " + characteristicUUID );
                }
            }
        }

        return success;
    }


    @Override
    public boolean onWrite( String serviceUUID, String characteristicUUID, byte[] data ) {

        boolean success = false;

        if ( null != logger ) {
            String logMsg = "Send data to device with response <bytes = " + toHex( data ) + "> to <characteristicUUID = "
                    + characteristicUUID + ">";
            logger.log( logMsg );
        }

        if ( null != scanner.connection && null != scanner.bluetoothGatt ) {
            if ( address.equals(scanner.connection.address) ) {

                BluetoothGattCharacteristic currentGattChar =
                        scanner.createCharacteristic( data, serviceUUID, characteristicUUID );
                if ( null != currentGattChar ) {

                    // WRITE_TYPE_DEFAULT asks the device to acknowledge the write, while onPayload
                    // uses WRITE_TYPE_NO_RESPONSE. In both cases the returned flag only says
                    // whether Android started the write, not whether it reached the device.
                    currentGattChar.setWriteType( BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT );
                    success = scanner.bluetoothGatt.writeCharacteristic( currentGattChar );
                }
            }
        }

        return success;
    }


    @Override
    public boolean onPayload( String serviceUUID, String characteristicUUID, byte[] data ) {

        boolean success = false;

        if ( null != logger ) {
            String logMsg = "Send data to device without response <bytes = " + toHex( data ) + "> to <characteristicUUID = "
                    + characteristicUUID + ">";
            logger.log( logMsg );
        }

        if ( null != scanner.connection && null != scanner.bluetoothGatt ) {
            if ( address.equals(scanner.connection.address) ) {

                BluetoothGattCharacteristic currentGattChar =
                        scanner.createCharacteristic( data, serviceUUID, characteristicUUID );
                if ( null != currentGattChar ) {

                    currentGattChar.setWriteType( BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE );
                    success = scanner.bluetoothGatt.writeCharacteristic( currentGattChar );
                }
            }
        }

        return success;
    }


    @Override
    public void connectionState( int err, int state ) {

        Log.d( BleConnection.class.getSimpleName(),"onConnectionStateChange START" );
        // The state goes first to the listener field and then to the primary connection's status
        // listener. Each step is skipped if any link in its chain is null.
        if( null != listener ) {
            listener.connectionState( err, state );
        }
        if( null != clientListener && null != clientListener.primary && null != clientListener.primary.getStatusListener() ) {
            clientListener.primary.getStatusListener().onStatus( err, state );
        }
    }


    @Override
    public String getProductId() {

        // The product id comes from the shared TokenStore, not from this connection.
        return TokenStore.productId;
    }


    /**
     * Returns this instance rather than the listener field, so callers receive this object's
     * connectionState forwarding.
     */
    public ProgressListener getListener() {
        return this;
    }


    public HashMap<String, String[]> getUUIDMap() {
        // Returns a shallow copy. Callers can change the map without affecting uuidMap, but the
        // String[] values are the same arrays.
        return new HashMap<String, String[]>( uuidMap );
    }


    public void attach( final ClientListener clientListener ) {

        this.clientListener  = clientListener;
        if ( null != clientListener ) {

            clientListener.fallback = this;
            // A no-argument Handler binds to the calling thread's Looper, so attach must run on a
            // thread that has one, such as the main thread.
            clientListener.handler = new Handler();

            BaseConnection connection = clientListener.primary;
            HashMap<String, String[]> cachedMap = null;
            if ( null != connection && null != connection.serviceMap ) {
                // The primary's serviceMap is copied, then merged into uuidMap. Keys that are
                // already present are overwritten and other existing entries are kept.
                cachedMap = new HashMap<String, String[]>( connection.serviceMap );
            }
            if ( null != cachedMap ) {
                uuidMap.putAll( cachedMap );
            }
        }
    }


    public static String toHex(byte[] arr) {
        StringBuffer sb;

        // A null array gives null and an empty array gives "". Each byte becomes two lowercase hex
        // digits, with negative bytes printed unsigned; for example, {0x0A, (byte)0xFF} gives
        // "0aff".
        if (arr == null)
            return(null);

        sb = new StringBuffer();
        for (byte b : arr)
            sb.append(String.format("%02x", b));

        return(sb.toString());
    }
}
