// Replacement of the IMKit chat server (REST + Socket.IO + file store + RTC signalling), in memory, for this machine.
// It speaks the contract the SDK's clients speak: replies {code: 0, message, data}; failures with a non-2xx
// status and {RC, RM}; 401 for a missing or unknown token. Start: `node stubs/server/server.js` (port from PORT).
'use strict';

const crypto = require('crypto');
const http = require('http');
const express = require('express');
const multer = require('multer');
const socketio = require('socket.io');

const users = new Map();      // id -> user
const tokens = new Map();     // token -> user id
const rooms = new Map();      // id -> room
const messages = new Map();   // room id -> [message], oldest first
const files = new Map();      // id -> {info, data}
const sessions = new Map();   // rtc session id -> session
const appLogs = [];

let counter = crypto.randomBytes(3).readUIntBE(0, 3);

// 24-hex ids whose first 8 hex digits are the creation time in seconds, as the app reads them.
function objectId() {
  const time = Math.floor(Date.now() / 1000).toString(16).padStart(8, '0');
  counter = (counter + 1) % 0xffffff;
  return time + crypto.randomBytes(5).toString('hex') + counter.toString(16).padStart(6, '0');
}

class Failure extends Error {
  constructor(status, message) {
    super(message);
    this.status = status;
  }
}

function ok(res, data) {
  res.json({ code: 0, message: 'OK', data: data === undefined ? null : data });
}

function findUser(id) {
  let user = users.get(id);
  if (!user) {
    user = { _id: id, nickname: id, avatarUrl: '', description: '', lastLoginTimeMS: 0, publicKey: '',
      mute: new Set(), prefs: new Map(), devices: new Map(), appKey: '' };
    users.set(id, user);
  }
  return user;
}

function clientView(user, own) {
  const view = { _id: user._id, nickname: user.nickname, avatarUrl: user.avatarUrl, description: user.description,
    lastLoginTimeMS: user.lastLoginTimeMS, publicKey: user.publicKey };
  if (own) {
    view.mute = [...user.mute];
    view.devices = [...user.devices.keys()];
  }
  return view;
}

function memberProperty(room, id) {
  const prop = room.props.get(id);
  return { client: id, lastRead: prop.lastRead, badge: prop.badge, role: prop.role };
}

function roomView(room, userId) {
  const prop = room.props.get(userId);
  const prefs = room.prefs.get(userId);
  return {
    _id: room._id, name: room.name, cover: room.cover, description: room.description,
    createdTimeMS: room.createdTimeMS, timestamp: room.timestamp, roomType: room.roomType,
    encrypted: room.encrypted, extParams: room.extParams,
    muted: users.has(userId) && users.get(userId).mute.has(room._id),
    members: room.members.map((id) => clientView(users.get(id))),
    memberProperties: room.members.map((id) => memberProperty(room, id)),
    unread: prop ? prop.badge : 0,
    lastMessage: room.lastMessage,
    roomTags: prefs ? prefs.tags : [],
    serverInfo: serverInfo(prefs || { pinned: false, tags: [], tagColors: {} }),
  };
}

// A member's own view of a room: pin, tags, and each tag's colour.
function serverInfo(prefs) {
  return { pinned: prefs.pinned, refreshNeeded: false, tags: prefs.tags, extras: prefs.tagColors };
}

function getRoom(id) {
  const room = rooms.get(id);
  if (!room) throw new Failure(404, 'Room not found: ' + id);
  return room;
}

function memberRoom(req) {
  const room = getRoom(req.params.room);
  if (!room.members.includes(req.user._id)) throw new Failure(403, 'Not a member of room ' + room._id);
  return room;
}

function addMember(room, id, role) {
  if (!room.members.includes(id)) room.members.push(id);
  if (!room.props.has(id)) room.props.set(id, { lastRead: '', badge: 0, role: role || 'member' });
  room.quitted.delete(id);
  room.invitations.delete(id);
}

function createRoom(id, fields, owner) {
  const now = Date.now();
  const room = {
    _id: id || objectId(), name: fields.name || '', cover: fields.cover || '', description: fields.description || '',
    createdTimeMS: now, timestamp: now, roomType: fields.roomType || 'group', encrypted: !!fields.encrypted,
    extParams: fields.extParams || '', members: [], props: new Map(), prefs: new Map(), quitted: new Set(),
    invitations: new Map(), lastMessage: null,
  };
  rooms.set(room._id, room);
  messages.set(room._id, []);
  addMember(room, owner._id, 'admin');
  return room;
}

// ---- Socket.IO -----------------------------------------------------------------------------------

let io;
const sockets = new Map();    // user id -> Set of sockets

function encode(socket, payload) {
  return socket.encoding === 'base64' ? Buffer.from(JSON.stringify(payload)).toString('base64') : payload;
}

function emitTo(userId, event, payload) {
  for (const socket of sockets.get(userId) || []) socket.emit(event, encode(socket, payload));
}

function emitRoom(room, event, payloadFor, except) {
  for (const id of room.members) {
    if (id !== except) emitTo(id, event, payloadFor(id));
  }
}

function decodeArg(arg) {
  if (typeof arg !== 'string') return arg;
  try {
    return JSON.parse(Buffer.from(arg, 'base64').toString('utf8'));
  } catch (e) {
    return JSON.parse(arg);
  }
}

function onSocket(socket) {
  socket.encoding = 'json';
  socket.on('conf', (config, ack) => {
    if (config && config.encoding === 'base64') socket.encoding = 'base64';
    if (typeof ack === 'function') ack(encode(socket, { code: 0, message: 'OK', data: { encoding: socket.encoding } }));
  });
  socket.on('auth2', (token, headers, ack) => {
    const userId = tokens.get(token);
    if (!userId) {
      if (typeof ack === 'function') ack(encode(socket, { RC: 401, RM: 'Unknown token' }));
      return;
    }
    socket.userId = userId;
    if (!sockets.has(userId)) sockets.set(userId, new Set());
    sockets.get(userId).add(socket);
    if (typeof ack === 'function') ack(encode(socket, { code: 0, message: 'OK', data: clientView(users.get(userId), true) }));
  });
  socket.on('ping', (ack) => {
    if (typeof ack === 'function') ack(encode(socket, { time: Date.now() }));
  });
  socket.on('typing', (roomId, text) => {
    const room = rooms.get(roomId);
    if (!socket.userId || !room || !room.members.includes(socket.userId)) return;
    const message = Buffer.from(String(text || ''), 'base64').toString('utf8');
    emitRoom(room, 'typing', () => ({ room: roomId, sender: socket.userId, message }), socket.userId);
  });
  for (const event of ['offer', 'answer', 'candidate']) {
    socket.on(event, (arg) => {
      const payload = decodeArg(arg) || {};
      const session = sessions.get(payload.session);
      const room = rooms.get(session ? session.room : payload.room);
      if (!socket.userId || !room || !room.members.includes(socket.userId)) return;
      emitRoom(room, event, () => Object.assign({}, payload, { type: event, from: socket.userId }), socket.userId);
    });
  }
  socket.on('disconnect', () => {
    if (socket.userId && sockets.has(socket.userId)) sockets.get(socket.userId).delete(socket);
  });
}

// ---- Messages ------------------------------------------------------------------------------------

// The app sends a reply as the replied message's id and reads it back as that message.
function withReply(room, body) {
  if (typeof body.reply !== 'string') return body;
  const reply = messages.get(room._id).find((m) => m._id === body.reply);
  return Object.assign({}, body, { reply: reply || undefined });
}

function postMessage(room, sender, body) {
  const now = Date.now();
  const message = Object.assign({}, withReply(room, body), {
    _id: objectId(), room: room._id, sender: clientView(sender), messageTimeMS: now, updatedAtMS: now,
  });
  messages.get(room._id).push(message);
  room.lastMessage = message;
  room.timestamp = now;
  for (const id of room.members) {
    if (id !== sender._id) room.props.get(id).badge += 1;
  }
  emitRoom(room, 'chat message', () => message);
  return message;
}

function editMessage(room, user, body) {
  const list = messages.get(room._id);
  const index = list.findIndex((m) => m._id === body._id);
  if (index < 0) throw new Failure(404, 'Message not found: ' + body._id);
  if (list[index].sender._id !== user._id) throw new Failure(403, 'Only the sender may change a message');
  const message = Object.assign({}, list[index], withReply(room, body), { room: room._id, sender: list[index].sender, updatedAtMS: Date.now() });
  list[index] = message;
  if (room.lastMessage && room.lastMessage._id === message._id) room.lastMessage = message;
  emitRoom(room, 'chat message', () => message);
  return message;
}

function unreadAfter(room, userId, messageId) {
  const list = messages.get(room._id);
  const index = list.findIndex((m) => m._id === messageId);
  return list.slice(index + 1).filter((m) => m.sender._id !== userId).length;
}

function removeMember(room, actor, memberId, systemMessage) {
  if (!room.members.includes(memberId)) throw new Failure(404, 'Not a member: ' + memberId);
  if (systemMessage) {
    if (memberId === actor._id) postMessage(room, actor, { messageType: 'leaveRoom', message: '' });
    else postMessage(room, actor, { messageType: 'deleteMember', message: '', extra: { member: clientView(users.get(memberId)) } });
  }
  room.members = room.members.filter((id) => id !== memberId);
  room.quitted.add(memberId);
  room.timestamp = Date.now();
  emitTo(memberId, 'room', roomView(room, memberId));
  emitRoom(room, 'room', (id) => roomView(room, id));
}

function invite(room, inviter, inviteeId) {
  const invitee = findUser(inviteeId);
  const invitation = { sender: inviter._id, createdAt: Date.now() };
  room.invitations.set(invitee._id, invitation);
  emitTo(invitee._id, 'invitation', invitationView(room, invitee._id, invitation));
}

function invitationView(room, userId, invitation) {
  return { sender: roomView(room, userId), target: clientView(users.get(invitation.sender)), createdAt: invitation.createdAt };
}

function page(list, req) {
  const skip = parseInt(req.query.skip, 10) || 0;
  const limit = parseInt(req.query.limit, 10) || list.length;
  return { totalCount: list.length, data: list.slice(skip, skip + limit) };
}

function sessionView(session) {
  return { _id: session._id, room: session.room, initiator: session.initiator, topic: session.topic, timestamp: session.timestamp,
    heartbeatAt: session.heartbeatAt || 0 };
}

function getSession(id) {
  const session = sessions.get(id);
  if (!session) throw new Failure(404, 'Session not found: ' + id);
  return session;
}

// ---- REST ----------------------------------------------------------------------------------------

const app = express();
const upload = multer({ storage: multer.memoryStorage() });
app.use(express.json({ limit: '10mb' }));

// Files are served without a token: avatars are loaded with a plain GET.
app.get('/files/:bucket/:id', (req, res) => {
  const file = files.get(req.params.id);
  if (!file || file.info.bucketName !== req.params.bucket) return res.status(404).json({ RC: 404, RM: 'File not found' });
  res.set('Content-Type', file.info.mimetype || 'application/octet-stream');
  res.send(file.data);
});

app.use((req, res, next) => {
  req.appKey = req.get('IM-CLIENT-KEY') || req.get('CLIENT_KEY');
  if (!req.appKey) return res.status(401).json({ RC: 401, RM: 'Missing client key' });
  next();
});

app.post('/auths/sign/v2', (req, res) => {
  const id = req.body && req.body.id;
  if (!id) throw new Failure(400, 'Missing id');
  const user = findUser(String(id));
  user.appKey = req.appKey;
  user.lastLoginTimeMS = Date.now();
  const token = crypto.randomBytes(24).toString('hex');
  tokens.set(token, user._id);
  ok(res, { token });
});

app.post('/applog', (req, res) => {
  appLogs.push(Object.assign({ app: req.appKey, receivedAt: Date.now() }, req.body));
  ok(res);
});

app.use((req, res, next) => {
  const userId = tokens.get(req.get('IM-Authorization'));
  if (!userId) return res.status(401).json({ RC: 401, RM: 'Unauthorized' });
  req.user = users.get(userId);
  next();
});

app.get('/me', (req, res) => ok(res, clientView(req.user, true)));

app.post('/me', (req, res) => {
  for (const key of ['nickname', 'avatarUrl', 'description', 'publicKey']) {
    if (req.body[key] !== undefined && req.body[key] !== null) req.user[key] = req.body[key];
  }
  ok(res, clientView(req.user, true));
});

app.get('/me/badge', (req, res) => {
  let badge = 0;
  for (const room of rooms.values()) {
    if (room.members.includes(req.user._id)) badge += room.props.get(req.user._id).badge;
  }
  ok(res, { badge });
});

// Folder entries come before "folders-meta", which names and orders them.
app.get('/me/pref', (req, res) => ok(res, [...req.user.prefs].map(([key, data]) => ({ key, data }))
  .sort((a, b) => (a.key === 'folders-meta') - (b.key === 'folders-meta'))));

app.post('/me/pref/:key', (req, res) => {
  req.user.prefs.set(req.params.key, req.body);
  emitTo(req.user._id, 'myPrefChange', { key: req.params.key });
  ok(res, { key: req.params.key, data: req.body });
});

app.post('/me/mute/:room', (req, res) => {
  getRoom(req.params.room);
  req.user.mute.add(req.params.room);
  ok(res, clientView(req.user, true));
});

app.delete('/me/mute/:room', (req, res) => {
  req.user.mute.delete(req.params.room);
  ok(res, clientView(req.user, true));
});

app.post('/me/subscribe', (req, res) => {
  if (!req.body.deviceId || !req.body.token) throw new Failure(400, 'Missing deviceId or token');
  req.user.devices.set(req.body.deviceId, { token: req.body.token, type: req.body.type });
  ok(res, { deviceId: req.body.deviceId });
});

app.post('/me/unsubscribe', (req, res) => {
  if (!req.user.devices.delete(req.body.deviceId)) throw new Failure(404, 'Device not subscribed');
  ok(res, { deviceId: req.body.deviceId });
});

app.get('/messages/recent', (req, res) => {
  const limit = parseInt(req.query.limit, 10) || 50;
  const mine = [];
  for (const room of rooms.values()) {
    if (room.members.includes(req.user._id)) mine.push(...messages.get(room._id));
  }
  mine.sort((a, b) => b.messageTimeMS - a.messageTimeMS || (b._id < a._id ? -1 : 1));
  ok(res, { totalCount: mine.length, data: mine.slice(0, limit) });
});

app.get('/rooms', (req, res) => {
  const list = [...rooms.values()].filter((r) => r.members.includes(req.user._id))
    .sort((a, b) => b.timestamp - a.timestamp).map((r) => roomView(r, req.user._id));
  ok(res, page(list, req));
});

app.get('/rooms/quitted', (req, res) => {
  const list = [...rooms.values()].filter((r) => r.quitted.has(req.user._id))
    .sort((a, b) => b.timestamp - a.timestamp).map((r) => roomView(r, req.user._id));
  ok(res, page(list, req));
});

app.get('/rooms/invitations', (req, res) => {
  const list = [...rooms.values()].filter((r) => r.invitations.has(req.user._id))
    .map((r) => invitationView(r, req.user._id, r.invitations.get(req.user._id)));
  ok(res, { totalCount: list.length, data: list });
});

app.post('/rooms/createAndJoin', (req, res) => {
  const body = req.body;
  let room = body._id ? rooms.get(body._id) : null;
  const joining = !room || !room.members.includes(req.user._id);
  if (room) {
    const wasInvited = room.invitations.has(req.user._id);
    addMember(room, req.user._id);
    if (wasInvited) emitTo(req.user._id, 'cancelInvitation', { room: room._id });
  } else {
    room = createRoom(body._id, body, req.user);
  }
  if (joining && body.systemMessage) postMessage(room, req.user, { messageType: 'joinRoom', message: '' });
  if (body.invitee && !room.members.includes(body.invitee)) {
    if (body.invitationRequired) {
      invite(room, req.user, body.invitee);
    } else {
      addMember(room, findUser(body.invitee)._id);
      if (body.systemMessage) postMessage(room, req.user, { messageType: 'addMember', message: '', extra: { member: clientView(users.get(body.invitee)) } });
    }
  }
  emitRoom(room, 'room', (id) => roomView(room, id), req.user._id);
  ok(res, roomView(room, req.user._id));
});

app.get('/rooms/:room', (req, res) => ok(res, roomView(memberRoom(req), req.user._id)));

app.put('/rooms/:room', (req, res) => {
  const room = memberRoom(req);
  for (const key of ['name', 'cover', 'description', 'extParams']) {
    if (req.body[key] !== undefined && req.body[key] !== null) room[key] = req.body[key];
  }
  if (req.body.encrypted !== undefined) room.encrypted = !!req.body.encrypted;
  room.timestamp = Date.now();
  emitRoom(room, 'room', (id) => roomView(room, id), req.user._id);
  ok(res, roomView(room, req.user._id));
});

app.delete('/rooms/:room/members/:member', (req, res) => {
  const room = memberRoom(req);
  const member = req.params.member;
  if (member !== req.user._id && room.props.get(req.user._id).role !== 'admin') {
    throw new Failure(403, 'Only an admin may remove another member');
  }
  if (!room.members.includes(member) && room.invitations.delete(member)) {
    emitTo(member, 'cancelInvitation', { room: room._id });
    return ok(res, roomView(room, req.user._id));
  }
  removeMember(room, req.user, member, req.query.systemMessage === '1');
  ok(res, roomView(room, req.user._id));
});

app.put('/rooms/:room/lastRead', (req, res) => {
  const room = memberRoom(req);
  const messageId = req.body.message;
  if (!messages.get(room._id).some((m) => m._id === messageId)) throw new Failure(404, 'Message not found: ' + messageId);
  const prop = room.props.get(req.user._id);
  prop.lastRead = messageId;
  prop.badge = unreadAfter(room, req.user._id, messageId);
  emitRoom(room, 'lastRead', () => ({ roomID: room._id, messageID: messageId, memberID: req.user._id }));
  ok(res, memberProperty(room, req.user._id));
});

app.get('/rooms/:room/count', (req, res) => {
  const room = memberRoom(req);
  const since = parseInt(req.query.timeInMS, 10) || 0;
  ok(res, { count: messages.get(room._id).filter((m) => m.messageTimeMS > since).length });
});

app.get('/rooms/:room/messages/v3', (req, res) => {
  const room = memberRoom(req);
  const list = messages.get(room._id);
  const limit = parseInt(req.query.limit, 10) || 20;
  const position = (id) => {
    const index = list.findIndex((m) => m._id === id);
    if (index < 0) throw new Failure(404, 'Message not found: ' + id);
    return index;
  };
  let data;
  if (req.query.afterMessage) {
    const start = position(req.query.afterMessage) + 1;
    data = list.slice(start, start + limit);
  } else {
    const end = req.query.beforeMessage ? position(req.query.beforeMessage) : list.length;
    data = list.slice(Math.max(0, end - limit), end);
  }
  ok(res, { totalCount: list.length, data: data.slice().reverse() });
});

app.post('/rooms/:room/message', (req, res) => {
  const room = memberRoom(req);
  if (!req.body.messageType) throw new Failure(400, 'Missing messageType');
  ok(res, req.body._id ? editMessage(room, req.user, req.body) : postMessage(room, req.user, req.body));
});

app.post('/roomPrefs/:room', (req, res) => {
  const room = memberRoom(req);
  const prefs = room.prefs.get(req.user._id) || { pinned: false, tags: [], tagColors: {} };
  if (Array.isArray(req.body.tags)) prefs.tags = req.body.tags;
  if (req.body.tagColors) prefs.tagColors = req.body.tagColors;
  if (req.body.pinned !== undefined) prefs.pinned = !!req.body.pinned;
  room.prefs.set(req.user._id, prefs);
  emitTo(req.user._id, 'roomPref', Object.assign({ room: room._id }, serverInfo(prefs)));
  ok(res, { room: room._id, tags: prefs.tags, tagColors: prefs.tagColors, pinned: prefs.pinned });
});

app.post('/files/:bucket', upload.single('file'), (req, res) => {
  if (!req.file) throw new Failure(400, 'Missing file part');
  const extra = req.body.extra ? JSON.parse(req.body.extra) : {};
  if (extra.room) memberRoom({ params: { room: extra.room }, user: req.user });
  const info = {
    _id: objectId(), bucketName: req.params.bucket, mimetype: req.file.mimetype, chunkSize: 261120,
    length: req.file.size, uploadDateMS: Date.now(), client: req.user._id, filename: req.file.originalname, extra,
  };
  files.set(info._id, { info, data: req.file.buffer });
  ok(res, info);
});

app.post('/rtc/session', (req, res) => {
  const room = memberRoom({ params: { room: req.body.room }, user: req.user });
  const session = { _id: objectId(), room: room._id, initiator: req.user._id, topic: 'calling', timestamp: Date.now(), connected: new Set() };
  sessions.set(session._id, session);
  postMessage(room, req.user, { messageType: 'waitingCall', message: '', rtcSession: session._id });
  ok(res, sessionView(session));
});

app.get('/rtc/iceServers', (req, res) => {
  const host = req.hostname;
  ok(res, { stunservers: [{ urls: 'stun:' + host + ':3478' }], turnservers: [{ urls: 'turn:' + host + ':3478', username: req.user._id, credential: req.get('IM-Authorization') }] });
});

app.get('/rtc/session/:id', (req, res) => ok(res, sessionView(getSession(req.params.id))));

app.put('/rtc/session/:id/:state(heartbeat|connected|disconnected|end)', (req, res) => {
  const session = getSession(req.params.id);
  const room = getRoom(session.room);
  if (!room.members.includes(req.user._id)) throw new Failure(403, 'Not a member of the call');
  const state = req.params.state;
  if (state === 'heartbeat') session.heartbeatAt = Date.now();
  if (state === 'connected') {
    session.connected.add(req.user._id);
    if (session.connected.size > 1 && session.topic !== 'in-communication') {
      session.topic = 'in-communication';
      session.timestamp = Date.now();
    }
    emitRoom(room, 'rtc_ready', () => ({ type: 'ready', from: req.user._id, session: session._id }), req.user._id);
  } else if (state === 'disconnected') {
    session.connected.delete(req.user._id);
    emitRoom(room, 'rtc_disconnected', () => ({ type: 'disconnected', from: req.user._id, session: session._id }), req.user._id);
  } else if (state === 'end') {
    const answered = session.topic === 'in-communication';
    if (session.topic !== 'end') postMessage(room, users.get(session.initiator), { messageType: answered ? 'endCall' : 'missingCall', message: '', rtcSession: session._id });
    session.topic = 'end';
    session.timestamp = Date.now();
    emitRoom(room, 'rtc_end', () => ({ type: 'end', from: req.user._id, session: session._id }), req.user._id);
  }
  ok(res, sessionView(session));
});

app.use((req, res) => res.status(404).json({ RC: 404, RM: 'No route: ' + req.method + ' ' + req.path }));

// eslint-disable-next-line no-unused-vars
app.use((err, req, res, next) => {
  const status = err.status || 500;
  res.status(status).json({ RC: status, RM: err.message });
});

const server = http.createServer(app);
io = socketio(server, { transports: ['websocket', 'polling'] });
io.on('connection', onSocket);
server.listen(process.env.PORT === undefined ? 3000 : parseInt(process.env.PORT, 10), '127.0.0.1', () => {
  console.log('IMKit stub server listening on port ' + server.address().port);
});
