/*
 * Provider array that connects one MBTilesProvider for the given file to osmdroid's tile pipeline.
 */
package com.belvaren.map.a;

import java.io.File;
import java.util.Collections;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;

public class MBTilesProviderArray extends MapTileProviderArray {

    public MBTilesProviderArray(
            final IRegisterReceiver pRegisterReceiver,
            final File file) {
        super(MBTilesSource.createSource(file), pRegisterReceiver);

        // The provider receives the source created from the file in the super call, read back
        // through getTileSource, so the array and the provider share one source.
        final MapTileModuleProviderBase[] pTileProviderArray = {
                new MBTilesProvider(pRegisterReceiver, file, (MBTilesSource) getTileSource())
        };
        Collections.addAll(mTileProviderList, pTileProviderArray);
    }
}
