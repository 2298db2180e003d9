/*
 * Steps of a handler that turns a batch of yipis into place entries of type T, either a single
 * place or a list of places. Implementers chain from handle() through creation, filtering, name
 * lookup and display, and handleMore feeds a later page into an existing T.
 */
package com.mibelor.app.placeline.handlers;

import com.mibelor.app.datatypes.Position;
import com.mibelor.app.datatypes.Yipi;

import java.util.List;

public interface YipisHandler<T> {
    public void handle();

    public void handleMore(T place, List<Yipi> freshYipis, boolean hasMore);

    public T onCreatePlace(Position position, List<Yipi> yipis);

    public void onRefloatPlaces();

    public void onPlaceCreated(T place);

    public void onFilterPlaceYipis(T place, List<Yipi> yipis);

    public void onDownloadPlaceName(T place);

    public void onPlaceNameDownloaded(T place);


}
