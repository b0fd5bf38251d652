// Stand-in for the Parse backend's cloud code: the cloud functions the app calls
// (ParseCloud.callFunctionInBackground), each written from its caller.

// Parse keys of com.norvelin.skysafari.scparse.ObservingList and of its SkyObjectHashMaps, which
// are SkyObjectID's own CSettings keys.
const KEY_SKY_OBJECTS = 'skyObjects';
const SKY_OBJECT_ID_KEYS = ['File', 'Region', 'Index', 'CatalogNumber', 'Name', 'Type'];

/** One "key=value" line of the engine's settings text (backslash, LF and CR escaped). */
function line(key, value) {
  const text = String(value).replace(/\\/g, '\\\\').replace(/\n/g, '\\n').replace(/\r/g, '\\r');
  return `${key}=${text}\n`;
}

/**
 * exportObservingList (ListSettingsFragment.emailList): params { observingListID }. Answers the
 * list as the text of a .skylist file, which the app writes to "<title>.skylist" and mails. It is
 * the form OldStyleObservingList.readObservingListFromCSettingsFile reads (and the importing
 * app recognises by its first word): "SkySafariObservingListVersion=1.0", then per object a
 * "SkyObject {" ... "}" block with the object's SkyObjectID keys and its place in the list
 * ("DefaultIndex"). The list is read with the caller's session, so only the user's own lists
 * are exported.
 */
Parse.Cloud.define('exportObservingList', async (request) => {
  const listID = request.params.observingListID;
  if (!listID) {
    throw new Parse.Error(Parse.Error.INVALID_QUERY, 'observingListID is missing');
  }
  const options = request.user ? { sessionToken: request.user.getSessionToken() } : {};
  const list = await new Parse.Query('ObservingList').get(listID, options);

  let text = line('SkySafariObservingListVersion', '1.0');
  (list.get(KEY_SKY_OBJECTS) || []).forEach((object, i) => {
    text += 'SkyObject {\n';
    for (const key of SKY_OBJECT_ID_KEYS) {
      if (object && object[key] !== undefined && object[key] !== null) {
        text += `    ${line(key, object[key])}`;
      }
    }
    text += `    ${line('DefaultIndex', i)}}\n`;
  });
  return text;
});
