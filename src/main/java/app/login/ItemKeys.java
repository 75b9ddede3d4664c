/*
 * Holds ItemKey, a key made of a name, an address and an rssi value.
 */
package app.login;

import java.util.Objects;

/**
 * Defines the interface for Item container id
 */

public interface ItemKeys {

    /**
     * Composite key made of two strings
     */
    class ItemKey {
        public String name;
        public String address;
        public int rssi;

        public ItemKey( String name, String address, int rssi ) {

            this.name  = name;
            this.address = address;

            this.rssi  = rssi;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals( Object object ) {

            // Only name and address decide equality and the hash, so two keys that differ only in
            // rssi are the same key. For any other type, equality falls back to object identity.
            if (object instanceof ItemKey ) {
                ItemKey key = (ItemKey) object;

                if ( key.address.equals(this.address) &&
                        key.name.equals(this.name) )
                    return true;
            }
            return super.equals( object );
        }

        @Override
        public int hashCode() {

            return Objects.hash( name, address );
        }
    }
}
