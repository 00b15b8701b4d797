// Stand-in for the phone runtime (i-appli): com.nttdocomo.ui.MediaSound (never heard).
package com.nttdocomo.ui;

/** Sound data for an AudioPresenter. */
public interface MediaSound extends MediaResource {
}
