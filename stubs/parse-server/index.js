// Stand-in for the app's Parse backend (accounts, user data, the equipment catalogue): the real
// parse-server, configured as the app's settings expect (res/values/parse.xml), on a local
// PostgreSQL. Started by start.sh, which sets the environment below.
const path = require('path');
const fs = require('fs');
const { ParseServer } = require('parse-server');

const port = Number(process.env.PARSE_PORT || 1337);
const serverURL = `http://127.0.0.1:${port}/parse`;
const masterKey = process.env.PARSE_MASTER_KEY || 'skysafari-dev-master-key';

const config = {
  databaseURI: process.env.PARSE_DATABASE_URI,
  appId: 'skysafari',
  clientKey: 'skysafari-client-key',
  masterKey,
  serverURL,
  publicServerURL: serverURL,
  port,
  host: '127.0.0.1',
  mountPath: '/parse',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  appName: 'SkySafari',
  allowClientClassCreation: true,
  verifyUserEmails: true,
  preventLoginWithUnverifiedEmail: false,
  emailAdapter: {
    module: path.join(__dirname, 'mail-adapter.js'),
    options: { dir: process.env.PARSE_MAIL_DIR },
  },
  logsFolder: process.env.PARSE_SERVER_LOGS_FOLDER || null,
  logLevel: 'warn',
  encodeParseObjectInCloudFunction: true,
  enableInsecureAuthAdapters: false,
};

/** Sends one REST request with the master key. */
async function rest(method, route, body) {
  const res = await fetch(serverURL + route, {
    method,
    headers: {
      'X-Parse-Application-Id': config.appId,
      'X-Parse-Master-Key': masterKey,
      'Content-Type': 'application/json',
    },
    body: body ? JSON.stringify(body) : undefined,
  });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${route}: ${JSON.stringify(json)}`);
  return json;
}

/** Creates the read-only StaticEquipment catalogue from static-equipment.json if it is empty. */
async function seedStaticEquipment() {
  const { results } = await rest('GET', '/classes/StaticEquipment?limit=1');
  if (results.length > 0) return;
  const { items } = JSON.parse(fs.readFileSync(path.join(__dirname, 'static-equipment.json'), 'utf8'));
  const readOnly = { '*': true };
  const schemas = await rest('GET', '/schemas');
  if (!schemas.results.some((schema) => schema.className === 'StaticEquipment')) {
    await rest('POST', '/schemas/StaticEquipment', {
      className: 'StaticEquipment',
      classLevelPermissions: {
        find: readOnly, count: readOnly, get: readOnly,
        create: {}, update: {}, delete: {}, addField: {}, protectedFields: {},
      },
    });
  }
  await rest('POST', '/batch', {
    requests: items.map((item) => ({ method: 'POST', path: '/parse/classes/StaticEquipment', body: item })),
  });
  console.log(`seeded ${items.length} StaticEquipment rows`);
}

ParseServer.startApp(config)
  .then(() => seedStaticEquipment())
  .then(() => console.log(`parse-server ready at ${serverURL}`))
  .catch((e) => {
    console.error(e);
    process.exit(1);
  });
