#!/usr/bin/env python3
"""Working replacement for the sellers app's PHP backend, which can't be had here.

Serves every call that the app makes (JSON answers; the calls that carry a password, and imagefileuploader.php,
come as POST forms, the others as GET with query values; each call takes either) from state held in memory,
loaded at start from seed.json beside this file. GET /reset brings the seed state back (the tests call it).
serverinstall.php stands in for installing a VPN server over SSH: it never contacts the server's address.
Standard library only.

    python3 stubs/backend.py [--port 18080]
"""
import argparse
import base64
import json
import os
import threading
import uuid
import zlib
import struct
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

SEED = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'seed.json')
ADMINS = ('superadmin', 'administrator')
CATEGORIES = ('premium', 'vip', 'private')
ROLES = ('normal', 'subreseller', 'reseller', 'subadmin')
DATE = '%Y-%m-%d %H:%M:%S'


def placeholder_png():
    """A plain 32x32 grey square: the avatar of every account until one is uploaded."""
    rows = b''.join(b'\x00' + b'\x9e\x9e\x9e' * 32 for _ in range(32))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 32, 32, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


class State:
    def __init__(self):
        self.lock = threading.Lock()
        self.reset()

    def reset(self):
        with open(SEED) as f:
            seed = json.load(f)
        self.accounts = seed['accounts']
        for account in self.accounts:
            account.setdefault('avatar', '/avatar/placeholder.png')
        self.servers = seed['servers']
        self.notification = seed['notification']
        self.creditlogs = seed['creditlogs']
        self.voucherlogs = seed['voucherlogs']
        self.images = {'placeholder.png': placeholder_png()}

    def account(self, username):
        return next((a for a in self.accounts if a['username'] == username), None)

    def auth(self, q):
        account = self.account(q.get('username', ''))
        return account if account and account['password'] == q.get('password') else None

    def server(self, name):
        return next((s for s in self.servers if s['name'] == name), None)


def whole(value):
    """A positive whole number, or None."""
    return int(value) if value.isdigit() and int(value) > 0 else None


def elapse(date):
    seconds = max(0, int((datetime.now() - datetime.strptime(date, DATE)).total_seconds()))
    for size, unit in ((86400, 'day'), (3600, 'hour'), (60, 'minute'), (1, 'second')):
        if seconds >= size or size == 1:
            count = seconds // size
            return '%d %s%s ago' % (count, unit, '' if count == 1 else 's')


class Backend:
    def __init__(self, state, base):
        self.s = state
        self.base = base

    def avatar(self, account):
        return self.base + account['avatar']

    def login(self, q):
        a = self.s.auth(q)
        if a is None:
            keys = ('user_id', 'uname', 'upass', 'uisfreeze', 'uuserlevel', 'uavatar', 'umail', 'ucredits',
                    'totalclients', 'totalfreezed', 'totalsuspended', 'upremduration', 'uvipduration',
                    'upriduration', 'ussid', 'v2rayid', 'ustatus', 'device_id', 'device_name')
            return {'info': [dict({k: '' for k in keys}, status='invalid')]}
        clients = [c for c in self.s.accounts if c['upline'] == a['username']]
        return {'info': [{
            'user_id': str(a['user_id']), 'uname': a['username'], 'upass': a['password'], 'status': 'valid',
            'uisfreeze': '1' if a['frozen'] else '0', 'uuserlevel': a['level'], 'uavatar': self.avatar(a),
            'umail': a['email'], 'ucredits': str(a['credits']), 'totalclients': str(len(clients)),
            'totalfreezed': str(sum(1 for c in clients if c['frozen'])),
            'totalsuspended': str(sum(1 for c in clients if c['status'] == 'suspended')),
            'upremduration': str(a['premium']), 'uvipduration': str(a['vip']), 'upriduration': str(a['private']),
            'ussid': a['ssport'], 'v2rayid': a['v2rayid'], 'ustatus': a['status'],
            'device_id': a['device_id'], 'device_name': a['device_name']}]}

    def rows(self, q, keep, upline=False):
        seller = self.s.auth(q)
        if seller is None:
            return {'data': []}
        search = q.get('search', '').lower()
        rows = []
        for a in self.s.accounts:
            if not keep(a) or search not in a['username'].lower():
                continue
            if seller['level'] not in ADMINS and a['upline'] != seller['username']:
                continue
            row = {'user_name': a['username'], 'user_pass': a['password'], 'credits': str(a['credits']),
                   'userlevel': a['level'], 'premium': str(a['premium']), 'vip': str(a['vip']),
                   'private': str(a['private']), 'avatar': self.avatar(a)}
            if upline:
                row['upline'] = a['upline']
            rows.append(row)
        return {'data': rows}

    def allusers(self, q):
        seller = self.s.auth(q)
        if seller is None or seller['level'] not in ADMINS:
            return {'data': []}
        return self.rows(q, lambda a: True, upline=True)

    def editaccount(self, q):
        a = self.s.auth(q)
        kind = q.get('edittype', '')

        def answer(status, message=''):
            return {'data': [{'status': status, 'errormsg': message}]}
        if a is None:
            return answer('error', 'Invalid username or password')
        if kind == 'editpassword':
            if not q.get('newpassword'):
                return answer('error', 'The new password is empty')
            a['password'] = q['newpassword']
            return answer('success', 'Password changed')
        if kind == 'editmail':
            mail = q.get('newmail', '')
            if '@' not in mail:
                return answer('error', 'Invalid email address')
            a['email'] = mail
            return answer('success', 'Email changed')
        if kind == 'editusername':
            name = q.get('newusername', '')
            if not name:
                return answer('error', 'The new username is empty')
            if self.s.account(name):
                return answer('error', 'Username is already taken')
            for other in self.s.accounts:
                if other['upline'] == a['username']:
                    other['upline'] = name
            a['username'] = name
            return answer('success', 'Username changed')
        flags = {'freeze': ('frozen', True, 'freeze'), 'unfreeze': ('frozen', False, 'unfreeze'),
                 'suspend': ('status', 'suspended', 'suspended'), 'unsuspend': ('status', 'active', 'unsuspended'),
                 'delete': ('status', 'deleted', 'deleted'), 'v2ray': ('v2rayid', str(uuid.uuid4()), 'success')}
        if kind in flags:
            field, value, status = flags[kind]
            a[field] = value
            return answer(status)
        if kind == 'cleardevice':
            a['device_id'] = a['device_name'] = ''
            return answer('success')
        if kind.startswith('role') and kind[4:] in ROLES:
            a['level'] = kind[4:]
            return answer('updated')
        return answer('error', 'Unknown edit type')

    def addcredits(self, q):
        seller = self.s.auth(q)
        client = self.s.account(q.get('clientusername', ''))
        count = whole(q.get('creditused', ''))
        if seller is None:
            return {'data': [{'status': 'failed'}]}
        if client is None:
            return {'data': [{'status': 'noclient'}]}
        if count is None:
            return {'data': [{'status': 'error'}]}
        giver, taker = (client, seller) if q.get('subtract') == 'true' else (seller, client)
        if giver['credits'] < count:
            return {'data': [{'status': 'notenoughcredits'}]}
        giver['credits'] -= count
        taker['credits'] += count
        self.s.creditlogs.insert(0, {'seller': seller['username'], 'username': client['username'],
                                     'credits': str(count if giver is seller else -count),
                                     'date': datetime.now().strftime(DATE)})
        return {'data': [{'status': 'success'}]}

    def addduration(self, q):
        seller = self.s.auth(q)
        category = q.get('category', '')
        client = self.s.account(q.get('clientusername', ''))
        count = whole(q.get('creditused', ''))
        if seller is None or count is None:
            return {'data': [{'status': 'failed'}]}
        if category not in CATEGORIES:
            return {'data': [{'status': 'wrongcategory'}]}
        if client is None:
            return {'data': [{'status': 'noclient'}]}
        if seller['credits'] < count:
            return {'data': [{'status': 'notenoughcredits'}]}
        seller['credits'] -= count
        client[category] += 30 * count
        self.s.voucherlogs.insert(0, {'seller': seller['username'], 'username': client['username'],
                                      'quantity': str(count), 'category': category,
                                      'date': datetime.now().strftime(DATE)})
        return {'data': [{'status': 'success'}]}

    def creditlogs(self, q):
        seller = self.s.auth(q)
        logs = [l for l in self.s.creditlogs if seller and l['seller'] == seller['username']]
        return {'data': [{'username': l['username'], 'credits': l['credits'], 'date': l['date'],
                          'elapse': elapse(l['date'])} for l in logs]}

    def voucherlogs(self, q):
        seller = self.s.auth(q)
        logs = [l for l in self.s.voucherlogs if seller and l['seller'] == seller['username']]
        return {'data': [{k: l[k] for k in ('username', 'quantity', 'category', 'date')} for l in logs]}

    def notification(self, q):
        return {'data': [dict(self.s.notification)]}

    def notificationedit(self, q):
        seller = self.s.auth(q)
        if seller is None or seller['level'] not in ADMINS:
            return {'data': [{'status': 'invalid', 'message': 'You are not allowed to set the notification'}]}
        if not q.get('version', '').isdigit():
            return {'data': [{'status': 'invalid', 'message': 'The version must be a whole number'}]}
        self.s.notification = {'title': q.get('title', ''), 'message': q.get('message', ''),
                               'version': int(q['version'])}
        return {'data': [{'status': 'valid', 'message': 'Notification saved'}]}

    def server_admin(self, q):
        seller = self.s.auth(q)
        if seller is None or seller['level'] not in ADMINS:
            return 'You are not allowed to manage servers'
        if not q.get('servername') or not q.get('serverip') or q.get('servercategory') not in CATEGORIES:
            return 'Server name, IP and category are required'
        return None

    def serveradd(self, q):
        refusal = self.server_admin(q)
        if refusal is None and self.s.server(q['servername']):
            refusal = 'Server %s already exists' % q['servername']
        if refusal:
            return {'data': [{'status': 'invalid', 'message': refusal}]}
        self.s.servers.append({'name': q['servername'], 'ip': q['serverip'], 'category': q['servercategory'],
                               'port': '443', 'status': 'Offline', 'type': '', 'os': ''})
        return {'data': [{'status': 'valid', 'message': 'Server %s added' % q['servername']}]}

    def serverinstall(self, q):
        refusal = self.server_admin(q)
        if refusal is None and not (q.get('rootpass') and q.get('servertype') and q.get('os')):
            refusal = 'Root password, server type and OS are required'
        if refusal:
            return {'data': [{'status': 'invalid', 'message': refusal}]}
        server = self.s.server(q['servername'])
        if server is None:
            server = {'name': q['servername'], 'port': '443'}
            self.s.servers.append(server)
        server.update(ip=q['serverip'], category=q['servercategory'], type=q['servertype'], os=q['os'],
                      status='Online')
        details = 'Server %s (%s) installed: %s %s server on %s, port %s, Online' % (
            server['name'], server['ip'], server['category'], server['type'], server['os'], server['port'])
        return {'data': [{'status': 'valid', 'message': details}]}

    def serveredit(self, q):
        server = self.s.server(q.get('servername', ''))
        name = q.get('newservername', '')
        if server is None:
            return {'data': [{'status': 'invalid', 'message': 'No such server'}]}
        if not name or not q.get('newserverip') or q.get('newservercategory') not in CATEGORIES:
            return {'data': [{'status': 'invalid', 'message': 'Server name, IP and category are required'}]}
        if name != server['name'] and self.s.server(name):
            return {'data': [{'status': 'invalid', 'message': 'Server %s already exists' % name}]}
        server.update(name=name, ip=q['newserverip'], category=q['newservercategory'])
        return {'data': [{'status': 'valid', 'message': 'Server %s updated' % name}]}

    def serverdelete(self, q):
        server = self.s.server(q.get('servername', ''))
        if server is None:
            return {'data': [{'status': 'invalid', 'message': 'No such server'}]}
        self.s.servers.remove(server)
        return {'data': [{'status': 'valid', 'message': 'Server %s deleted' % server['name']}]}

    def servercheck(self, q):
        return {'data': [{'Server': s['name'], 'Status': s['status']} for s in self.s.servers]}

    def serverlist(self, q):
        return {'data': [{'Server': s['name'], 'Status': s['status'], 'ServerIP': s['ip'],
                          'ServerCategory': s['category'], 'ServerPort': s['port']} for s in self.s.servers]}

    def earnpoints(self, q):
        seller = self.s.auth(q)
        points = whole(q.get('points', ''))
        if seller is None or points is None:
            return {'data': [{'status': 'invalid', 'message': 'No points were added'}]}
        seller['credits'] += points
        return {'data': [{'status': 'valid', 'message': 'You earned %d points: your credits are now %d'
                                                          % (points, seller['credits'])}]}

    def upload(self, q):
        """imagefileuploader.php: stores the image and points the account's avatar at it; None without one."""
        account = self.s.auth({'username': q.get('t1', ''), 'password': q.get('t2')})
        if not q.get('upload'):
            return None
        if account is None:
            return 'Invalid username or password'
        name = '%s-%s.jpg' % (account['user_id'], uuid.uuid4().hex[:8])
        self.s.images[name] = base64.b64decode(q['upload'])
        account['avatar'] = '/avatar/' + name
        return 'Image uploaded successfully'


LISTS = {
    'reseller.php': lambda a: a['level'] == 'reseller',
    'subreseller.php': lambda a: a['level'] == 'subreseller',
    'subadmin.php': lambda a: a['level'] == 'subadmin',
    'myclient.php': lambda a: a['level'] == 'normal' and a['status'] == 'active' and not a['frozen'],
    'clientfreeze.php': lambda a: a['frozen'],
    'clientsuspended.php': lambda a: a['status'] == 'suspended',
    'clientbanned.php': lambda a: a['status'] == 'banned',
    'clientdeleted.php': lambda a: a['status'] == 'deleted',
    'clientinactive.php': lambda a: a['level'] == 'normal' and a['premium'] + a['vip'] + a['private'] == 0,
}
CALLS = ('login', 'allusers', 'editaccount', 'addcredits', 'addduration', 'creditlogs', 'voucherlogs',
         'notification', 'notificationedit', 'serveradd', 'serverinstall', 'serveredit', 'serverdelete',
         'servercheck', 'serverlist', 'earnpoints')


class Handler(BaseHTTPRequestHandler):
    state = None

    def send(self, code, body, kind='application/json'):
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def backend(self):
        return Backend(self.state, 'http://' + self.headers.get('Host', '127.0.0.1'))

    def do_GET(self):
        url = urlparse(self.path)
        self.answer(url.path.strip('/'), url.query)

    def do_POST(self):
        length = int(self.headers.get('Content-Length', 0))
        self.answer(urlparse(self.path).path.strip('/'), self.rfile.read(length).decode())

    def answer(self, name, form):
        q = {k: v[0] for k, v in parse_qs(form, keep_blank_values=True).items()}
        with self.state.lock:
            if name.startswith('avatar/') and name[7:] in self.state.images:
                return self.send(200, self.state.images[name[7:]], 'image/png' if name.endswith('.png') else 'image/jpeg')
            if name == 'reset':
                self.state.reset()
                return self.send(200, b'{"data":[{"status":"reset"}]}')
            backend = self.backend()
            if name == 'imagefileuploader.php':
                answer = backend.upload(q)
                if answer is None:
                    return self.send(400, b'no image', 'text/plain')
                return self.send(200, answer.encode(), 'text/plain')
            if name in LISTS:
                answer = backend.rows(q, LISTS[name])
            elif name[:-4] in CALLS and name.endswith('.php'):
                answer = getattr(backend, name[:-4])(q)
            else:
                return self.send(404, b'not found', 'text/plain')
        self.send(200, json.dumps(answer).encode())

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=18080)
    args = parser.parse_args()
    Handler.state = State()
    ThreadingHTTPServer(('127.0.0.1', args.port), Handler).serve_forever()


if __name__ == '__main__':
    main()
