/*
 * Replacement of AndroidAnnotations' HasViews, shadowing the copy in androidannotations-api
 * (target/classes comes first on the class path). The hand-written *_ classes call
 * findViewById(int), the classes that AndroidAnnotations 4.6 generates call and implement
 * internalFindViewById(int); Activity and View of API 26+ declare the generic findViewById.
 * Each implementer gives one of the two, the default hands the other on to it.
 */
package org.androidannotations.api.view;

import android.view.View;

public interface HasViews {

    default <T extends View> T findViewById(int id) {
        return internalFindViewById(id);
    }

    default <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }
}
