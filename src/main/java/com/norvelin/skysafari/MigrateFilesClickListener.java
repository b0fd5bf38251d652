/*
 * Dialog button handler that starts file migration: onClick calls migrateFiles on the held
 * activity only when the positive button is pressed, so negative or neutral presses do nothing.
 */
package com.norvelin.skysafari;

import android.content.DialogInterface;

    //========================================================================
    //Helper class: migrates files when the dialog is confirmed
    //========================================================================
    class MigrateFilesClickListener implements DialogInterface.OnClickListener
    {
        final SkySafariActivity activity;            
        
        MigrateFilesClickListener( SkySafariActivity activity )
        {
            this.activity = activity;
        }

        public void onClick( DialogInterface dialog, int id ) 
        {
            if( id == DialogInterface.BUTTON_POSITIVE ) {
                activity.migrateFiles();
            }
        }
    }
