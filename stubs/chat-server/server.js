// Stand-in for the chat's socket.io server: https on 127.0.0.1 with a certificate made at start,
// one namespace per channel path, a token required, and every event that ChatService binds
// relayed to all sockets of the namespace. Usage: node server.js DIR [PORT]; it writes
// DIR/trust.p12 (password "changeit"), the trust store that the app's JVM is given.
const fs = require('fs');
const https = require('https');
const { execFileSync } = require('child_process');
const { Server } = require('socket.io');

const dir = process.argv[2];
const port = Number(process.argv[3] || 18443);
const EVENTS = ['sys', 'roomtalk', 'whisper', 'uptroom', 'staff', 'unstaff', 'banish', 'mute',
  'reloadlevel', 'cuagain', 'sysmessage', 'roomgood', 'heartshot'];

fs.mkdirSync(dir, { recursive: true });
execFileSync('openssl', ['req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '30', '-subj', '/CN=localhost',
  '-addext', 'subjectAltName=DNS:localhost,IP:127.0.0.1', '-keyout', `${dir}/key.pem`, '-out', `${dir}/cert.pem`], { stdio: 'ignore' });
fs.rmSync(`${dir}/trust.p12`, { force: true });
execFileSync('keytool', ['-importcert', '-noprompt', '-alias', 'chat', '-file', `${dir}/cert.pem`,
  '-keystore', `${dir}/trust.p12`, '-storetype', 'PKCS12', '-storepass', 'changeit'], { stdio: 'ignore' });

const server = https.createServer({ key: fs.readFileSync(`${dir}/key.pem`), cert: fs.readFileSync(`${dir}/cert.pem`) });
const channels = new Server(server).of(/^\/[\w-]+$/);
channels.use((socket, next) => (socket.handshake.query.token ? next() : next(new Error('token required'))));
channels.on('connection', (socket) => {
  console.log(`${socket.nsp.name} ${socket.id} connected`);
  for (const ev of EVENTS) socket.on(ev, (...args) => socket.nsp.emit(ev, ...args));
  socket.on('disconnect', () => console.log(`${socket.nsp.name} ${socket.id} disconnected`));
});
server.listen(port, '127.0.0.1', () => console.log(`chat server on https://localhost:${port}`));
