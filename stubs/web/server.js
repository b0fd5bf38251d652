// Stand-in for every outside web host the app names (hosts.txt): the data, OBB, orbital
// elements, announcement, links, Night Sky Network, DSS image, store and SkyWeek downloads, the
// SkyBox device-compatibility server and the sign-in/register/forgot-password and session POSTs.
// It serves stubs/www/<host>/<path> (and the files it makes at start, under
// $STUBS_RUN_DIR/web/www/<host>/<path>) over http (port 80) and https (443), with a certificate
// for all those hosts from a local CA made at start. For the JVM it also writes a hosts file and
// a trust store holding that CA (see services.sh). Node's own modules only.
'use strict';
const fs = require('fs');
const path = require('path');
const http = require('http');
const https = require('https');
const crypto = require('crypto');
const zlib = require('zlib');
const { execFileSync } = require('child_process');

const ROOT = path.resolve(__dirname, '..', '..');
const RUN_DIR = path.join(process.env.STUBS_RUN_DIR || path.join(ROOT, 'target', 'stubs'), 'web');
const WWW = path.join(ROOT, 'stubs', 'www');
const GEN_WWW = path.join(RUN_DIR, 'www');
const HTTP_PORT = Number(process.env.WEB_HTTP_PORT || 80);
const HTTPS_PORT = Number(process.env.WEB_HTTPS_PORT || 443);
const STORE_PASSWORD = 'changeit';

// ------------------------------------------------------------------------------------------
// Made at start

function readHosts() {
  return fs.readFileSync(path.join(__dirname, 'hosts.txt'), 'utf8').split('\n')
    .map((l) => l.trim()).filter((l) => l && !l.startsWith('#'));
}

/** Newest modification time of a file or of any file below a folder. */
function newestMtime(p) {
  const st = fs.statSync(p);
  if (!st.isDirectory()) return st.mtimeMs;
  return fs.readdirSync(p).reduce((m, n) => Math.max(m, newestMtime(path.join(p, n))), st.mtimeMs);
}

function upToDate(target, sources) {
  if (!fs.existsSync(target)) return false;
  const t = fs.statSync(target).mtimeMs;
  return sources.every((s) => newestMtime(s) <= t);
}

/**
 * A small CA and a server certificate signed by it with every host as a subject alternative
 * name; the CA goes into a PKCS12 trust store for the JVM. The JVM hosts file maps every host
 * (and localhost) to 127.0.0.1.
 */
function makeCertificateAndJvmFiles(hosts) {
  const stamp = path.join(RUN_DIR, 'cert-hosts.txt');
  const key = hosts.join('\n');
  const files = ['ca.pem', 'server.pem', 'server.key', 'truststore.p12'].map((f) => path.join(RUN_DIR, f));
  if (!(fs.existsSync(stamp) && fs.readFileSync(stamp, 'utf8') === key && files.every(fs.existsSync))) {
    const [ca, cert, serverKey, store] = files;
    const caKey = path.join(RUN_DIR, 'ca.key');
    const csr = path.join(RUN_DIR, 'server.csr');
    const ext = path.join(RUN_DIR, 'server.ext');
    const run = (cmd, args) => execFileSync(cmd, args, { stdio: ['ignore', 'ignore', 'pipe'] });
    run('openssl', ['req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650', '-keyout', caKey,
      '-out', ca, '-subj', '/CN=SkySafari web stand-in CA']);
    run('openssl', ['req', '-newkey', 'rsa:2048', '-nodes', '-keyout', serverKey, '-out', csr,
      '-subj', '/CN=SkySafari web stand-in']);
    fs.writeFileSync(ext, `subjectAltName=${hosts.map((h) => `DNS:${h}`).join(',')}\n`
      + 'extendedKeyUsage=serverAuth\n');
    run('openssl', ['x509', '-req', '-in', csr, '-CA', ca, '-CAkey', caKey, '-CAcreateserial',
      '-days', '3650', '-sha256', '-extfile', ext, '-out', cert]);
    fs.rmSync(store, { force: true });
    run('keytool', ['-importcert', '-noprompt', '-alias', 'skysafari-web-stand-in', '-file', ca,
      '-keystore', store, '-storetype', 'PKCS12', '-storepass', STORE_PASSWORD]);
    fs.writeFileSync(stamp, key);
  }
  fs.writeFileSync(path.join(RUN_DIR, 'hosts'),
    ['127.0.0.1 localhost', ...hosts.map((h) => `127.0.0.1 ${h}`)].join('\n') + '\n');
}

const CRC_TABLE = Array.from({ length: 256 }, (_, n) => {
  let c = n;
  for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
  return c >>> 0;
});

function crc32(buf, crc = 0) {
  if (zlib.crc32) return zlib.crc32(buf, crc);
  let c = ~crc >>> 0;
  for (let i = 0; i < buf.length; i++) c = CRC_TABLE[(c ^ buf[i]) & 0xff] ^ (c >>> 8);
  return ~c >>> 0;
}

/** Every file below dir as [zip name, absolute path], sorted by name. */
function listFiles(dir, prefix = '') {
  return fs.readdirSync(dir).sort().flatMap((n) => {
    const p = path.join(dir, n);
    return fs.statSync(p).isDirectory() ? listFiles(p, `${prefix}${n}/`) : [[prefix + n, p]];
  });
}

/**
 * Writes a zip of STORED (uncompressed) entries, each [name, Buffer]. With padTo, a last entry
 * "Padding/zeros.bin" of zero bytes makes the file exactly padTo bytes long; its data is a hole
 * in the file (sparse), so it costs no disk space here.
 */
function writeStoredZip(target, entries, padTo) {
  const DOS_TIME = 0; // 00:00:00
  const DOS_DATE = ((2024 - 1980) << 9) | (1 << 5) | 1; // 2024-01-01
  const fixedHeaderSize = (name) => 30 + 46 + 2 * Buffer.byteLength(name);
  const dataSize = entries.reduce((s, [n, d]) => s + fixedHeaderSize(n) + d.length, 22);
  const PAD = 'Padding/zeros.bin';
  let padLength = 0;
  if (padTo) {
    padLength = padTo - dataSize - fixedHeaderSize(PAD);
    if (padLength < 0) throw new Error(`the OBB files need ${dataSize} bytes, more than ${padTo}`);
  }
  const all = entries.map(([n, d]) => [n, d, d.length, crc32(d)]);
  if (padTo) {
    let crc = 0;
    const chunk = Buffer.alloc(1 << 20);
    for (let left = padLength; left > 0; left -= chunk.length) {
      crc = crc32(left >= chunk.length ? chunk : chunk.subarray(0, left), crc);
    }
    all.push([PAD, null, padLength, crc]);
  }
  fs.mkdirSync(path.dirname(target), { recursive: true });
  const tmp = `${target}.tmp`;
  const fd = fs.openSync(tmp, 'w');
  let pos = 0;
  const central = [];
  for (const [name, data, size, crc] of all) {
    const nameBuf = Buffer.from(name);
    const local = Buffer.alloc(30);
    local.writeUInt32LE(0x04034b50, 0);
    local.writeUInt16LE(10, 4); // version needed
    local.writeUInt16LE(0x0800, 6); // UTF-8 names
    local.writeUInt16LE(0, 8); // STORED
    local.writeUInt16LE(DOS_TIME, 10);
    local.writeUInt16LE(DOS_DATE, 12);
    local.writeUInt32LE(crc, 14);
    local.writeUInt32LE(size, 18);
    local.writeUInt32LE(size, 22);
    local.writeUInt16LE(nameBuf.length, 26);
    local.writeUInt16LE(0, 28);
    const cen = Buffer.alloc(46);
    cen.writeUInt32LE(0x02014b50, 0);
    cen.writeUInt16LE(20, 4);
    local.copy(cen, 6, 4, 30); // version needed .. name length, extra length
    cen.writeUInt32LE(pos, 42); // local header offset
    central.push(Buffer.concat([cen, nameBuf]));
    fs.writeSync(fd, Buffer.concat([local, nameBuf]), 0, 30 + nameBuf.length, pos);
    pos += 30 + nameBuf.length;
    if (data) fs.writeSync(fd, data, 0, data.length, pos);
    pos += size;
  }
  const cenBuf = Buffer.concat(central);
  const end = Buffer.alloc(22);
  end.writeUInt32LE(0x06054b50, 0);
  end.writeUInt16LE(all.length, 8);
  end.writeUInt16LE(all.length, 10);
  end.writeUInt32LE(cenBuf.length, 12);
  end.writeUInt32LE(pos, 16);
  fs.writeSync(fd, Buffer.concat([cenBuf, end]), 0, cenBuf.length + 22, pos);
  fs.closeSync(fd);
  fs.renameSync(tmp, target);
}

/**
 * The OBB the app downloads (SkySafariDataLocationObb: SERVER_URL + FILENAME_FOR_OBB_STUB[0],
 * complete only when exactly SIZE_FOR_OBB_STUB[0] bytes long), zipped from stubs/obb/.
 */
function makeObb() {
  const configFile = path.join(ROOT, 'src/main/java/com/norvelin/skysafari/SkySafariDataFileConfig.java');
  const config = fs.readFileSync(configFile, 'utf8');
  const first = (field) => config.match(new RegExp(`${field}\\s*=\\s*\\{?\\s*"?([^",}\\s]+)`))[1];
  const serverUrl = new URL(first('SERVER_URL'));
  const fileName = first('FILENAME_FOR_OBB_STUB');
  const size = Number(first('SIZE_FOR_OBB_STUB'));
  const source = path.join(ROOT, 'stubs', 'obb');
  const target = path.join(GEN_WWW, serverUrl.hostname, serverUrl.pathname, fileName);
  if (upToDate(target, [source, configFile]) && fs.statSync(target).size === size) return;
  fs.rmSync(path.dirname(target), { recursive: true, force: true });
  const entries = listFiles(source).filter(([n]) => n !== 'README.md')
    .map(([n, p]) => [n, fs.readFileSync(p)]);
  writeStoredZip(target, entries, size);
}

/**
 * The zips made from folders served beside them: SkyWeekActivity's CurrentWeekAndroid.zip (its
 * entries keep the folder name) and the store's ApolloMissionsData.zip (StoreDataDownloader
 * unzips it into the documents folder, so its entries start inside the folder).
 */
function makeFolderZips() {
  const zips = [
    ['mobile-data.example/SkyWeek', 'CurrentWeekAndroid', 'CurrentWeekAndroid/'],
    ['skydata.example/SkyDataV6', 'ApolloMissionsData', ''],
  ];
  for (const [site, folder, prefix] of zips) {
    const source = path.join(WWW, site, folder);
    const target = path.join(GEN_WWW, site, `${folder}.zip`);
    if (!upToDate(target, [source])) {
      writeStoredZip(target, listFiles(source, prefix).map(([n, p]) => [n, fs.readFileSync(p)]));
    }
  }
}

/**
 * The DSS image (DSSViewerFragment: archive.stsci.edu/cgi-bin/dss_search?...&f=GIF): a grey
 * 128x128 star field as a GIF, written with 9-bit LZW codes and a clear code every 250 pixels
 * (valid, uncompressed LZW).
 */
function makeDssGif() {
  const target = path.join(GEN_WWW, 'archive.stsci.edu', 'cgi-bin', 'dss_search');
  if (fs.existsSync(target)) return;
  const W = 128;
  const H = 128;
  const pixels = new Uint8Array(W * H).map((_, i) => 8 + ((i * 7919) % 13));
  let seed = 12345;
  const rand = () => (seed = (seed * 1103515245 + 12345) & 0x7fffffff) / 0x7fffffff;
  for (let s = 0; s < 40; s++) {
    const cx = Math.floor(rand() * W);
    const cy = Math.floor(rand() * H);
    const r = 1 + rand() * 2.5;
    for (let y = Math.max(0, cy - 4); y < Math.min(H, cy + 5); y++) {
      for (let x = Math.max(0, cx - 4); x < Math.min(W, cx + 5); x++) {
        const v = 255 * Math.exp(-((x - cx) ** 2 + (y - cy) ** 2) / (r * r));
        pixels[y * W + x] = Math.max(pixels[y * W + x], Math.round(v));
      }
    }
  }
  const codes = [];
  pixels.forEach((p, i) => {
    if (i % 250 === 0) codes.push(256);
    codes.push(p);
  });
  codes.push(257);
  const bytes = [];
  let acc = 0;
  let bits = 0;
  for (const c of codes) {
    acc |= c << bits;
    bits += 9;
    while (bits >= 8) {
      bytes.push(acc & 0xff);
      acc >>>= 8;
      bits -= 8;
    }
  }
  if (bits > 0) bytes.push(acc & 0xff);
  const blocks = [];
  for (let i = 0; i < bytes.length; i += 255) {
    const part = bytes.slice(i, i + 255);
    blocks.push(part.length, ...part);
  }
  const palette = Buffer.alloc(768);
  for (let i = 0; i < 256; i++) palette.fill(i, i * 3, i * 3 + 3);
  const header = Buffer.from('GIF89a');
  const screen = Buffer.alloc(7);
  screen.writeUInt16LE(W, 0);
  screen.writeUInt16LE(H, 2);
  screen[4] = 0xf7; // global palette of 256 colours
  const image = Buffer.alloc(10);
  image[0] = 0x2c;
  image.writeUInt16LE(W, 5);
  image.writeUInt16LE(H, 7);
  fs.mkdirSync(path.dirname(target), { recursive: true });
  fs.writeFileSync(target, Buffer.concat([header, screen, palette, image,
    Buffer.from([8, ...blocks, 0, 0x3b])]));
}

// ------------------------------------------------------------------------------------------
// Answers to POSTs

// Kept in memory while the server runs: registered e-mail -> password, session ids, devices.
const accounts = {};
const sessions = new Set();
const devices = {};

const validEmail = (e) => /^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(e || '');

/**
 * The sign-in form POSTs to "<host>/s" (LoginActivity "doLogin", RegisterActivity "doReg",
 * ForgotPasswordActivity "requestPassword"). Login and register succeed with a first line that
 * contains "LoginSuccess123"; a forgot-password request for an unknown address answers an
 * "errorMessage" div.
 */
function accountForm(form) {
  const email = (form.get('email') || '').trim().toLowerCase();
  switch (form.get('action')) {
    case 'doReg': {
      const pass = form.get('password1') || '';
      if (!validEmail(email)) return [200, 'Registration failed: enter a valid e-mail address.\n'];
      if (!pass || pass !== form.get('password2')) return [200, 'Registration failed: the passwords differ.\n'];
      if (accounts[email]) return [200, 'Registration failed: this e-mail address is already registered.\n'];
      accounts[email] = pass;
      return [200, 'LoginSuccess123\n'];
    }
    case 'doLogin':
      if (accounts[email] !== undefined && accounts[email] === form.get('password')) {
        return [200, 'LoginSuccess123\n'];
      }
      return [200, 'Login failed: wrong e-mail address or password.\n'];
    case 'requestPassword':
      if (accounts[email] === undefined) {
        return [200, '<html><body>\n<div class="errorMessage">No account uses this e-mail address.</div>\n</body></html>\n'];
      }
      return [200, '<html><body>\n<p>Your password has been sent to your e-mail address.</p>\n</body></html>\n'];
    default:
      return [400, 'Unknown action.\n'];
  }
}

/**
 * The school session server (LoginManager: POST https://my.accounts.example/api/sessions/<method>
 * with alias and sid, or with the cookie _session_id). A login code (alias) is valid when it is
 * a line of stubs/www/my.accounts.example/api/sessions/codes.txt. Answers one status word.
 */
function sessionPost(method, form, cookie) {
  const id = ((cookie || '').match(/_session_id=([^;\s]+)/) || [])[1];
  switch (method) {
    case 'start': {
      const codes = fs.readFileSync(path.join(WWW, 'my.accounts.example/api/sessions/codes.txt'), 'utf8')
        .split('\n').map((l) => l.trim()).filter((l) => l && !l.startsWith('#'));
      if (!codes.includes(form.get('alias') || '')) return [200, 'NO_SUCH_CONSUMER\n'];
      const newId = crypto.randomBytes(16).toString('hex');
      sessions.add(newId);
      return [200, 'SESSION_STARTED\n', { 'Set-Cookie': `_session_id=${newId}; Path=/` }];
    }
    case 'check':
      return [200, sessions.has(id) ? 'SESSION_VALID\n' : 'SESSION_INVALID\n'];
    case 'refresh':
      return [200, sessions.has(id) ? 'SESSION_REFRESHED\n' : 'SESSION_INVALID\n'];
    case 'end':
      sessions.delete(id);
      return [200, 'SESSION_ENDED\n'];
    default:
      return [404, 'Not found\n'];
  }
}

/**
 * The SkyBox compatibility database (SkyBoxDeviceCompatibility: JSON POST to
 * device-compat.example/dev/createorupdatedevice). Keeps what each device (manufacturer +
 * model_number) posted and answers {compatibility, gain, exposure, focus}: the device's row in
 * stubs/www/device-compat.example/dev/devices.json, else untested support (2) with the default
 * settings when it reported gyro, accelerometer and camera2api, else unsupported (0).
 */
function devicePost(body) {
  const post = JSON.parse(body);
  const key = `${post.manufacturer}|${post.model_number}`;
  const device = Object.assign(devices[key] || {}, post);
  devices[key] = device;
  const db = JSON.parse(fs.readFileSync(path.join(WWW, 'device-compat.example/dev/devices.json'), 'utf8'));
  const known = db.devices.find((d) => d.manufacturer === post.manufacturer && d.model_number === post.model_number);
  if (known) {
    const { compatibility, gain, exposure, focus } = known;
    return [200, JSON.stringify({ compatibility, gain, exposure, focus })];
  }
  const capable = device.gyro === 1 && device.accelerometer === 1 && device.camera2api === 1;
  return [200, JSON.stringify(capable ? { compatibility: 2, ...db.default } : { compatibility: 0 })];
}

// ------------------------------------------------------------------------------------------
// Serving

const TYPES = {
  '.html': 'text/html; charset=utf-8', '.css': 'text/css', '.txt': 'text/plain; charset=utf-8',
  '.xml': 'text/xml', '.json': 'application/json', '.png': 'image/png', '.gif': 'image/gif',
  '.zip': 'application/zip', '.obb': 'application/octet-stream', '.mp3': 'audio/mpeg',
  '.cfm': 'text/xml', '.skyset': 'application/octet-stream', '.skylist': 'application/octet-stream',
};

function contentType(file) {
  if (file.endsWith('dss_search')) return 'image/gif';
  return TYPES[path.extname(file).toLowerCase()] || 'application/octet-stream';
}

/** The file for host and path: made at start first, then committed; a folder gives index.html. */
function findFile(host, pathname) {
  for (const root of [GEN_WWW, WWW]) {
    const base = path.join(root, host);
    let file = path.join(base, pathname);
    if (!file.startsWith(base)) return null;
    if (fs.existsSync(file) && fs.statSync(file).isDirectory()) file = path.join(file, 'index.html');
    if (fs.existsSync(file) && fs.statSync(file).isFile()) return { file };
    if (fs.existsSync(`${file}.tmpl`)) return { file: `${file}.tmpl`, template: true };
  }
  return null;
}

function send(req, res, status, body, headers = {}) {
  res.writeHead(status, { 'Content-Type': 'text/plain; charset=utf-8', 'Content-Length': Buffer.byteLength(body), ...headers });
  res.end(req.method === 'HEAD' ? undefined : body);
}

/**
 * GET/HEAD: the file, with Last-Modified (SkyWeekActivity compares it). A "<name>.tmpl" file is
 * served for "<name>" with each {{Param}} replaced by that query parameter ({{Param:2}} pads it
 * to 2 digits). "/" of a host without an index page answers a short page (Utility.ping).
 */
function serveFile(req, res, url) {
  const found = findFile(url.hostname, decodeURIComponent(url.pathname));
  if (!found) {
    if (url.pathname === '/') {
      return send(req, res, 200, `<html><body><h1>${url.hostname}</h1></body></html>\n`, { 'Content-Type': 'text/html' });
    }
    return send(req, res, 404, 'Not found\n');
  }
  const stat = fs.statSync(found.file);
  const type = contentType(found.template ? found.file.slice(0, -5) : found.file);
  const headers = { 'Content-Type': type, 'Last-Modified': stat.mtime.toUTCString() };
  if (found.template) {
    const text = fs.readFileSync(found.file, 'utf8').replace(/\{\{(\w+)(?::(\d+))?\}\}/g,
      (_, name, width) => (url.searchParams.get(name) || '').padStart(Number(width || 0), '0'));
    return send(req, res, 200, text, headers);
  }
  res.writeHead(200, { ...headers, 'Content-Length': stat.size });
  if (req.method === 'HEAD') return res.end();
  fs.createReadStream(found.file).pipe(res);
}

function handle(req, res) {
  const host = (req.headers.host || 'localhost').replace(/:\d+$/, '').toLowerCase();
  const url = new URL(req.url, `http://${host}`);
  res.on('finish', () => console.log(`${req.method} ${host}${req.url} ${res.statusCode}`));
  if (req.method === 'GET' || req.method === 'HEAD') return serveFile(req, res, url);
  if (req.method !== 'POST') return send(req, res, 405, 'Method not allowed\n');
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const body = Buffer.concat(chunks).toString('utf8');
    let answer;
    try {
      if (url.pathname === '/s') {
        answer = accountForm(new URLSearchParams(body));
      } else if (host === 'my.accounts.example' && url.pathname.startsWith('/api/sessions/')) {
        answer = sessionPost(url.pathname.split('/').pop(), new URLSearchParams(body), req.headers.cookie);
      } else if (host === 'device-compat.example' && url.pathname === '/dev/createorupdatedevice') {
        answer = devicePost(body);
        answer.push({ 'Content-Type': 'application/json' });
      } else {
        answer = [404, 'Not found\n'];
      }
    } catch (e) {
      answer = [400, `Bad request: ${e.message}\n`];
    }
    const [status, text, headers] = answer;
    send(req, res, status, text, headers);
  });
}

function main() {
  fs.mkdirSync(RUN_DIR, { recursive: true });
  makeCertificateAndJvmFiles(readHosts());
  makeObb();
  makeFolderZips();
  makeDssGif();
  const tls = { key: fs.readFileSync(path.join(RUN_DIR, 'server.key')), cert: fs.readFileSync(path.join(RUN_DIR, 'server.pem')) };
  let waiting = 2;
  const ready = () => {
    if (--waiting === 0) console.log(`web stand-in ready on 127.0.0.1:${HTTP_PORT} (http) and :${HTTPS_PORT} (https)`);
  };
  http.createServer(handle).listen(HTTP_PORT, '127.0.0.1', ready);
  https.createServer(tls, handle).listen(HTTPS_PORT, '127.0.0.1', ready);
}

main();
