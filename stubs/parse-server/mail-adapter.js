// Stand-in for the Parse backend's mail service: instead of sending, each verification or
// password-reset mail is appended to <dir>/<address>.txt (dir from the adapter options, else
// $PARSE_MAIL_DIR), so a test or a person can read the link in it.
const fs = require('fs');
const path = require('path');

function FileMailAdapter(options) {
  const dir = (options && options.dir) || process.env.PARSE_MAIL_DIR || path.join(__dirname, 'mail');
  return {
    sendMail({ to, subject, text }) {
      fs.mkdirSync(dir, { recursive: true });
      const file = path.join(dir, String(to).replace(/[^A-Za-z0-9@._+-]/g, '_') + '.txt');
      const mail = `To: ${to}\nSubject: ${subject}\nDate: ${new Date().toISOString()}\n\n${text}\n\n`;
      fs.appendFileSync(file, mail);
      return Promise.resolve();
    },
  };
}

module.exports = FileMailAdapter;
