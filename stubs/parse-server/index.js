// Local Parse server standing in for the app's hosted Parse app, plus the currency rate stand-in.
// Start with stubs/start-backend.sh (it prepares PostgreSQL and seeds the picker classes).
// Log to stdout only (start-backend.sh keeps it); parse-server would otherwise write ./logs at require time.
process.env.PARSE_SERVER_LOGS_FOLDER = process.env.PARSE_SERVER_LOGS_FOLDER || 'null';
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const StandInPushAdapter = require('./push-adapter');
const authAdapters = require('./auth-adapters');
const currency = require('./currency');
const mailAdapter = require('./mail-adapter');

// The FS files adapter writes under ./files relative to the working directory.
process.chdir(__dirname);

const port = Number(process.env.PORT || 1337);
const serverURL = process.env.PARSE_SERVER_URL || `http://localhost:${port}/parse`;

const config = {
  databaseURI: process.env.DATABASE_URI || 'postgres://helpmebuy:helpmebuy@localhost:5432/helpmebuy',
  appId: process.env.APP_ID || 'helpmebuy',
  clientKey: process.env.CLIENT_KEY || 'helpmebuy-client-key',
  masterKey: process.env.MASTER_KEY || 'helpmebuy-master-key',
  serverURL,
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  filesAdapter: new FSFilesAdapter({ filesSubDirectory: 'helpmebuy' }),
  push: { adapter: new StandInPushAdapter() },
  auth: authAdapters,
  // What a 2016-era Parse.com app allowed its clients:
  allowClientClassCreation: true, // classes appear on first save
  enforcePrivateUsers: false, // new users are publicly readable (the app looks up other users)
  // Other users' email is readable, as on Parse.com (a purchase order copies the helper's email).
  // Without protectedFieldsOwnerExempt: false, parse-server merges its default ['email'] back in.
  protectedFields: { _User: { '*': [] } },
  protectedFieldsOwnerExempt: false,
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  // Address verification and password reset, as on Parse.com; mails go to the stand-in.
  appName: 'HelpMeBuy',
  publicServerURL: serverURL,
  verifyUserEmails: true,
  emailAdapter: mailAdapter,
  logLevel: process.env.PARSE_LOG_LEVEL || 'info',
};

async function main() {
  const app = express();
  const parseServer = new ParseServer(config);
  await parseServer.start();
  app.use('/parse', parseServer.app);
  app.use('/twitter', require('./twitter'));
  app.get('/mail/recorded', (req, res) => res.json(mailAdapter.recorded(req.query.to)));
  app.get('/push/recorded', (req, res) => res.json(StandInPushAdapter.recorded(req.query.channel)));
  app.get('/currency/yql', currency.handler);
  app.post('/currency/yql', currency.handler);
  app.listen(port, () => {
    console.log(`Parse server on ${serverURL}, currency rates on http://localhost:${port}/currency/yql`);
  });
}

main().catch(err => {
  console.error(err);
  process.exit(1);
});
