/*
 * Manages the per-user list of FOVIndicator objects on top of SCParseObjectArrayMgr. Each query
 * pulls in the referenced equipment along with the indicators. When certain app editions load an
 * empty list, three custom-FOV indicators are created as defaults and applied to the settings.
 */
package com.norvelin.skysafari.scparse;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.norvelin.skysafari.CommonActivity;

import java.util.List;

public class FOVIndicatorArrayMgr extends SCParseObjectArrayMgr<FOVIndicator> {
	
	private static final int NUM_DEFAULT_FOVINDICATORS = 3;

	public static FOVIndicatorArrayMgr getArrayMgrForUser(SCParseUser user) {
		return (FOVIndicatorArrayMgr)SCParseObjectArrayMgr.getArrayMgrForUserForClass(user, FOVIndicator.class);
	}

	public static FOVIndicatorArrayMgr getArrayMgrForCurrentUser() {
		return getArrayMgrForUser(null);
	}

	@Override
	public Class<? extends SCParseObject> getSCParseObjectClass() {
		return FOVIndicator.class;
	}

	@Override
	public ParseQuery addIncludeKeysToQuery(ParseQuery query) {
		// Including all six equipment keys means the query returns each indicator's equipment
		// already fetched, rather than as bare references.
		query.include(FOVIndicator.KEY_BARLOW_REDUCER);
		query.include(FOVIndicator.KEY_BINOCULARS);
		query.include(FOVIndicator.KEY_CAMERA);
		query.include(FOVIndicator.KEY_GUIDECHIP);
		query.include(FOVIndicator.KEY_EYEPIECE);
		query.include(FOVIndicator.KEY_TELESCOPE);
		return query;
	}
	
	void createDefaultFOVIndicators() {
		// do not add default FOV indicators if we already have one
		if (getLoadedObjects().size() > 0)
			return;
		// The created flag, set by the save callbacks below, stops a second set of defaults from
		// being made.
		if (SCParse.inst().getFOVsCreated())
			return;

		// The defaults are custom fields of 0.5, 1 and 2 degrees, each switched on. Each callback
		// records in the flag whether its own save succeeded, so the callback that finishes last
		// decides the flag's value.
		final FOVIndicator fov1 = FOVIndicator.makeCustomWithFOV(0.5f);
		addLoadedObject(fov1, new SaveCallback(){
			@Override
			public void done(ParseException error) {
				SCParse.inst().errorHandleFailure("SCParse/.....DATA", "unable to create " + fov1.toLogName(), error);	
				SCParse.inst().setFOVsCreated(error == null);
			}
		});

		final FOVIndicator fov2 = FOVIndicator.makeCustomWithFOV(1.0f);
		addLoadedObject(fov2, new SaveCallback(){
			@Override
			public void done(ParseException error) {
				SCParse.inst().errorHandleFailure("SCParse/.....DATA", "unable to create " + fov2.toLogName(), error);	
				SCParse.inst().setFOVsCreated(error == null);
			}
		});
		final FOVIndicator fov3 = FOVIndicator.makeCustomWithFOV(2.0f);
		addLoadedObject(fov3, new SaveCallback(){
			@Override
			public void done(ParseException error) {
				SCParse.inst().errorHandleFailure("SCParse/.....DATA", "unable to create " + fov3.toLogName(), error);
				SCParse.inst().setFOVsCreated(error == null);
			}
		});
			
		// The settings apply the new indicators at once, without waiting for the saves; this step
		// is skipped when no activity is attached.
		if (SCParse.inst().getActivity() != null)
			SCParse.inst().getActivity().getSettings().applyFOVs();
	}


	@Override
	public void installLoadedObjects(List<FOVIndicator> objs) {
		boolean createDefaults = false;
		// Defaults apply only to these editions, and only when the fetch returned null or an empty
		// list and no objects are already loaded.
		if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS || CommonActivity.SKY_PORTAL) {
			if(objs == null || (objs.size() == 0 && loadedObjects.size() == 0)) {
				createDefaults = true;
			}
		}
		// Defaults are added after the base class installs the fetched list: a default whose save
		// finished in between would no longer count as new there, and would be dropped.
		super.installLoadedObjects(objs);
		if (createDefaults)
			createDefaultFOVIndicators();
	}

	@Override
	public boolean hasNonTrivialData() {
		// A list holding exactly three indicators counts as trivial, the same as the untouched
		// defaults, even if those three were edited.
		return getLoadedObjects().size() > 0 && getLoadedObjects().size() != NUM_DEFAULT_FOVINDICATORS;
	}
}
