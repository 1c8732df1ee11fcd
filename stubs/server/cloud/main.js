// Cloud code of the stand-in game server: finding games, keeping each Game's players, and the narrator's
// commands to the players' phones.
const NEARBY_KM = 5;

Parse.Cloud.define('getOpenGames', async (req) => {
  const where = req.params.location;
  const query = new Parse.Query('Game');
  query.equalTo('pending', true);
  query.notEqualTo('abandoned', true);
  query.withinKilometers('location', new Parse.GeoPoint(where.latitude, where.longitude), NEARBY_KM);
  query.include('narrator');
  return query.find({ useMasterKey: true });
});

Parse.Cloud.define('getGameWithCode', async (req) => {
  const query = new Parse.Query('Game');
  query.equalTo('code', req.params.code);
  query.equalTo('pending', true);
  query.include('narrator');
  // Nothing (not null) when there is none: the app then says the code is invalid.
  return query.first({ useMasterKey: true });
});

Parse.Cloud.define('fetchGame', async (req) => {
  const query = new Parse.Query('Game');
  query.include(['narrator', 'playersJoined']);
  return query.get(req.params.objId, { useMasterKey: true });
});

// Sends the narrator's command to the phones of the game's players.
Parse.Cloud.define('sendCommand', async (req) => {
  const game = await new Parse.Query('Game').get(req.params.gameId, { useMasterKey: true });
  const players = game.get('playersJoined') || [];
  const installations = new Parse.Query(Parse.Installation);
  installations.containedIn('user', players);
  await Parse.Push.send({ where: installations, data: { command: req.params.command } }, { useMasterKey: true });
  return players.length;
});

const gameId = (user) => (user && user.get('game') ? user.get('game').id : undefined);

// A user joins a Game by pointing "game" at it; a full Game refuses.
Parse.Cloud.beforeSave(Parse.User, async (req) => {
  const joining = gameId(req.object);
  if (!joining || joining === gameId(req.original)) {
    return;
  }
  const game = await new Parse.Query('Game').get(joining, { useMasterKey: true });
  const joined = game.get('playersJoined') || [];
  if (!joined.some((player) => player.id === req.object.id) && joined.length >= game.get('targetNoOfPlayers')) {
    throw 'Too many players in game.';
  }
});

// The server keeps each Game's playersJoined as users join and leave.
Parse.Cloud.afterSave(Parse.User, async (req) => {
  const joined = gameId(req.object);
  const left = gameId(req.original);
  if (joined === left) {
    return;
  }
  const user = Parse.User.createWithoutData(req.object.id);
  if (left) {
    const old = Parse.Object.extend('Game').createWithoutData(left);
    old.remove('playersJoined', user);
    await old.save(null, { useMasterKey: true });
  }
  if (joined) {
    const game = Parse.Object.extend('Game').createWithoutData(joined);
    game.addUnique('playersJoined', user);
    await game.save(null, { useMasterKey: true });
  }
});

// Pushes go only to installations with a device token; with no push network here, each
// installation's own id serves as its token.
Parse.Cloud.beforeSave(Parse.Installation, (req) => {
  if (!req.object.get('deviceToken')) {
    req.object.set('deviceToken', req.object.get('installationId'));
  }
});
