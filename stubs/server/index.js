// Stand-in for the game's server: parse-server on 127.0.0.1 with the game's cloud code and a push
// adapter that accepts the pushes it is given (there is no push network here).
const path = require('path');
const { ParseServer } = require('parse-server');
const AcceptingPushAdapter = require('./push-adapter');

const port = Number(process.env.PARSE_PORT || 1337);
const pgPort = Number(process.env.PGPORT || 5433);

ParseServer.startApp({
  appId: 'werewolfmafia',
  clientKey: 'werewolfmafia-client',
  masterKey: process.env.PARSE_MASTER_KEY || 'werewolfmafia-master',
  databaseURI: `postgres://postgres@127.0.0.1:${pgPort}/werewolfmafia`,
  serverURL: `http://127.0.0.1:${port}/parse`,
  mountPath: '/parse',
  host: '127.0.0.1',
  port,
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  push: { adapter: new AcceptingPushAdapter() },
  allowClientClassCreation: true,
  allowCustomObjectId: true,
  logLevel: 'error',
});
